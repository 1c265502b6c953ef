/*
 * Drives the new-project screen under Robolectric on a simulated phone with Bluetooth LE, and
 * checks what each path writes into the test account's project folder. setUp creates the account
 * and connects the screen's service binding to a real BluetoothService instance, so every screen
 * these tests open gets a working helper. Tests call addProject directly. They then either wait
 * for the activity to finish and read the saved Project back through stored, or read the refusal
 * text through popup. The class is also the UI connection listener for a helper one test builds
 * itself, and records a successful GATT connection in the connected field.
 */
package com.ixvetro.dropometer.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ixvetro.dropometer.TestHost;
import com.ixvetro.dropometer.Util.ProjectManager;
import com.ixvetro.dropometer.Util.SDCardHelper;
import com.ixvetro.dropometer.bluetooth.BluetoothHelper;
import com.ixvetro.dropometer.bluetooth.BluetoothService;
import com.ixvetro.dropometer.model.Account;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.Template;
import com.ixvetro.libdropometer.model.TemplateRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class NewProjectActivityTest implements BluetoothHelper.UIConnectionListener {
    private Application app;
    /**
     * Set only by onConnected, so it turns true only when the test's own helper reports a GATT
     * connection; JUnit makes a new instance for each test, so it starts false every time.
     */
    private boolean connected;
    /**
     * The account every test works in; its path is the screen's path extra and also the folder
     * that stored and the file checks read.
     */
    private Account amy;

    @Before
    public void setUp() throws Exception {
        app = TestHost.phone();
        TestHost.activated();
        amy = TestHost.account("amy", "pw");
        // A phone with Bluetooth LE, running the app's Bluetooth service.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Creating the service through Robolectric and registering its binder for this component
        // lets the screen's bindService connect to a live service instead of finding nothing to
        // bind.
        BluetoothService service = Robolectric.setupService(BluetoothService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothService.class), service.onBind(null));
    }

    /**
     * Opens the screen as its callers do, with the account folder as the path extra, and returns
     * the controller so tests can drive pause, resume and destroy themselves.
     */
    private ActivityController<NewProjectActivity> open() {
        Intent i = new Intent(app, NewProjectActivity.class).putExtra("path", amy.getPath());
        ActivityController<NewProjectActivity> c = Robolectric.buildActivity(NewProjectActivity.class, i).setup();
        TestHost.idle();
        return c;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The app's popup message, once shown. */
    private static String popup() throws InterruptedException {
        // Waits for a showing dialog that has the message view, so an unrelated dialog without
        // tvMessage is never read as the popup.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        String text = ((TextView) d.findViewById(R.id.tvMessage)).getText().toString();
        // Dismissing matters: the next call then waits for a new popup to show instead of
        // re-reading this one.
        d.dismiss();
        return text;
    }

    /** A template, kept next to the data root. */
    private void glass() {
        // The repository sits in the parent of the data root, and the tests then find Glass at
        // spinner position 1, with position 0 meaning no template.
        new TemplateRepository(SDCardHelper.getSDDir(app, null).getParentFile())
                .save(new Template("Glass", 20, 40, 10, 50, "deg"));
    }

    /**
     * Looks the project up by name among those saved in the account folder; returns null when none
     * matches, and the callers' assertions then fail with a NullPointerException.
     */
    private Project stored(String name) {
        for (Project p : ProjectManager.getProjects(new File(amy.getPath()))) {
            if (p.getProjectName().equals(name)) return p;
        }
        return null;
    }

    @Test
    public void newProjectIsWrittenWithDefaultsAndListedOnReturn() throws Exception {
        // Goes through the projects list so that the new screen gets exactly the intent the list
        // starts it with, and its result can travel back the same way.
        glass();
        Intent pi = new Intent(app, ProjectsActivity.class).putExtra("account", "amy");
        ProjectsActivity projects = Robolectric.buildActivity(ProjectsActivity.class, pi).setup().get();
        projects.findViewById(R.id.btnNewProject).performClick();
        Intent start = shadowOf(projects).getNextStartedActivityForResult().intent;

        NewProjectActivity a = Robolectric.buildActivity(NewProjectActivity.class, start).setup().get();
        // The spaces around the name are expected to be trimmed: the folder and trial file are
        // named Run1, not " Run1 ".
        type(a, R.id.projectNameText, " Run1 ");
        type(a, R.id.edit_text_syringe_volume, "12.5");
        ((Spinner) a.findViewById(R.id.spinnerTemplate)).setSelection(1);
        // The click handler is called directly with a null view, in place of a tap on the button.
        a.addProject(null);
        // Polls until the screen finishes, the sign that saving is done, before any file is read.
        TestHost.waitFor(a::isFinishing);

        assertTrue(new File(amy.getPath(), "Run1/Run1TrialArray.txt").isFile());
        Project p = stored("Run1");
        // Fields left empty come back as the defaults 5.0, 0.9982 and 9.8; the typed 12.5 is not
        // what is stored, because with Glass chosen the expected volume is "250".
        assertEquals(5.0, p.getImageCalibrator(), 0);
        assertEquals(0.9982, p.getDifferential(), 0);
        assertEquals(9.8, p.getGravity(), 0);
        assertEquals("250", p.getSyringeVolume());
        assertEquals("Glass", p.getTemplateName());
        assertFalse(p.isAutomatic());

        // Hands the new screen's result code and data to the list screen, which then lists the one
        // new project.
        shadowOf(projects).receiveResult(start, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        ListView lv = projects.findViewById(R.id.lvProjects);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Run1", ((Project) lv.getAdapter().getItem(0)).getProjectName());
    }

    @Test
    public void enteredValuesAreKeptAndBadNamesRefused() throws Exception {
        // An existing project named Old makes that name a duplicate for the first attempt.
        TestHost.project(amy, "Old", new Date());
        NewProjectActivity a = open().get();
        type(a, R.id.projectNameText, "Old");
        a.addProject(null);
        // The refusal leaves the screen open, so the same instance is reused for a valid entry.
        assertEquals(a.getString(R.string.err_project_exists), popup());

        type(a, R.id.projectNameText, "Run2");
        type(a, R.id.imageCalibrator, "4.2");
        type(a, R.id.edit_text_syringe_volume, "100");
        a.addProject(null);
        TestHost.waitFor(a::isFinishing);
        Project p = stored("Run2");
        assertEquals(4.2, p.getImageCalibrator(), 0);
        assertEquals("100", p.getSyringeVolume());
        // The template spinner was left at position 0, so no template name is stored.
        assertNull(p.getTemplateName());

        // A fresh screen with the name left empty: the error shows on the field rather than in a
        // popup, the screen stays open and nothing is written, so Old and Run2 remain the only two
        // projects.
        NewProjectActivity b = open().get();
        EditText name = b.findViewById(R.id.projectNameText);
        b.addProject(null);
        TestHost.waitFor(() -> name.getError() != null);
        assertEquals(b.getString(R.string.NameEmpty), name.getError().toString());
        assertFalse(b.isFinishing());
        assertEquals(2, ProjectManager.getProjects(new File(amy.getPath())).size());
    }

    @Test
    public void automaticModeSavesOnlyAnInjectorFromTheScan() throws Exception {
        NewProjectActivity a = open().get();
        // Choosing automatic shows the embedded device list and starts a Bluetooth LE scan on the
        // adapter's scanner.
        a.findViewById(R.id.radio_button_automatic).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.embedded_data_input_bluetooth).getVisibility());
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        // The scan starts asynchronously, so the test waits for a registered callback before
        // feeding it results.
        TestHost.waitFor(() -> !shadowOf(scanner).getScanCallbacks().isEmpty());
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();
        // Four results for three addresses: 01 comes twice and 03 has no name, so the list is
        // expected to hold 2 rows, Dropometer-7 at 0 and Speaker at 1.
        callback.onScanResult(1, scan("00:11:22:33:44:01", "Dropometer-7"));
        callback.onScanResult(1, scan("00:11:22:33:44:02", "Speaker"));
        callback.onScanResult(1, scan("00:11:22:33:44:03", null));
        callback.onScanResult(1, scan("00:11:22:33:44:01", "Dropometer-7"));
        TestHost.idle();
        ListView devices = a.findViewById(R.id.list_view_bluetooth_devices);
        assertEquals(2, devices.getAdapter().getCount());
        TextView row = devices.getAdapter().getView(1, null, devices).findViewById(R.id.device_name);
        assertEquals("Speaker", row.getText().toString());

        type(a, R.id.projectNameText, "Auto");
        a.addProject(null);
        File dir = new File(amy.getPath(), "Auto");
        // With no device chosen the project is refused, and the next line checks that no Auto
        // folder was created.
        assertEquals(a.getString(R.string.choose_bluetooth_device), popup());
        TestHost.waitFor(() -> !dir.exists());
        // Choosing Speaker gets a different refusal, and still no folder is made.
        pick(devices, 1);
        a.addProject(null);
        assertEquals(a.getString(R.string.choose_dropometer_bluetooth_device), popup());
        TestHost.waitFor(() -> !dir.exists());

        // Only with row 0 chosen is the project saved, in automatic mode with that device's name
        // and address.
        pick(devices, 0);
        a.addProject(null);
        TestHost.waitFor(a::isFinishing);
        Project p = stored("Auto");
        assertTrue(p.isAutomatic());
        assertEquals("Dropometer-7", p.getDeviceName());
        assertEquals("00:11:22:33:44:01", p.getDeviceAddress());
    }

    /**
     * Builds a scan result for a shadow device with the given address and name, where null means a
     * device that advertises no name; -50 is the signal strength and 0 the timestamp.
     */
    private static ScanResult scan(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return new ScanResult(device, null, -50, 0);
    }

    /**
     * Clicks a row through its adapter view so the list's item click listener receives the
     * position, as a tap would; the position also serves as the row id.
     */
    private static void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void bluetoothHelperBindsServiceAndConnectsToTheProjectDevice() throws Exception {
        ActivityController<NewProjectActivity> c = open();
        NewProjectActivity a = c.get();
        // The screen's helper: bound on create, receiver while resumed, unbound on destroy.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(1, receivers());

        // A project holding only a device address is enough for this helper, which reports to the
        // test class as its listener.
        Project project = new Project();
        project.setDeviceAddress("00:11:22:33:44:09");
        BluetoothHelper helper = new BluetoothHelper(a, project, this);
        helper.onCreate();
        TestHost.idle();
        helper.connect();
        BluetoothDevice device = adapter().getRemoteDevice("00:11:22:33:44:09");
        // One GATT client on that device shows that connect used the project's address.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        // Status 0 is GATT success; the shadow delivers the change to the helper's GATT callback,
        // which is expected to reach onConnected.
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        assertTrue(connected);
        // Another injector: the first connection is closed, not left open beside the new one
        project.setDeviceAddress("00:11:22:33:44:0A");
        helper.connect();
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
        assertEquals(1, shadowOf(adapter().getRemoteDevice("00:11:22:33:44:0A")).getBluetoothGatts().size());

        // Pausing is expected to unregister the screen's receiver, found again by its
        // GATT-connected action.
        c.pause();
        assertEquals(0, receivers());
        c.stop().destroy();
        // Destroying the activity is expected to unbind exactly one connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void declinedBluetoothIsNotAskedForAgainOnResume() throws Exception {
        // With the adapter off, opening the screen asks the system to turn Bluetooth on.
        shadowOf(adapter()).setEnabled(false);
        ActivityController<NewProjectActivity> c = open();
        NewProjectActivity a = c.get();
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // Pausing first mimics the system prompt covering the screen, so the cancel arrives before
        // resume, as Android delivers results.
        c.pause();
        shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
        c.resume();
        assertEquals("Error enabling Bluetooth", popup());
        // After the refusal no second enable request is started.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    /**
     * Receives the test helper's connection report.
     */
    @Override
    public void onConnected() {
        connected = true;
    }

    /**
     * No test checks disconnects, so this stays empty.
     */
    @Override
    public void onDisconnected() {
    }

    /**
     * The simulated phone's default adapter, whose scanner and remote devices the tests inspect
     * through shadows.
     */
    private BluetoothAdapter adapter() {
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * Counts registered receivers whose filter has the helper's GATT-connected action, which picks
     * out the helper's receiver among the others: 1 while resumed, 0 after pause.
     */
    private int receivers() {
        int n = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(BluetoothHelper.ACTION_GATT_CONNECTED)) n++;
        }
        return n;
    }

    @Test
    public void loadFillsTheFieldsFromTheChosenProject() throws Exception {
        glass();
        Project base = TestHost.project(amy, "Base", new Date());
        base.setImageCalibrator(4.2);
        base.setTemplateName("Glass");
        // writeJSON saves the changed calibrator and template, which the loaded fields are
        // expected to show.
        base.writeJSON();
        NewProjectActivity a = open().get();
        Toolbar toolbar = a.findViewById(R.id.my_toolbar);
        // The Load item is taken from the toolbar menu and passed to the handler directly, in
        // place of a tap.
        a.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.load));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The chooser is built around a ListView, whose only row is the one saved project, Base.
        ListView list = (ListView) shadowOf(chooser).getView();
        assertEquals(1, list.getAdapter().getCount());
        pick(list, 0);
        TestHost.idle();
        assertFalse(chooser.isShowing());
        assertEquals("Base", ((EditText) a.findViewById(R.id.projectNameText)).getText().toString());
        assertEquals("4.2", ((EditText) a.findViewById(R.id.imageCalibrator)).getText().toString());
        // Position 1 is Glass, the loaded project's template.
        assertEquals(1, ((Spinner) a.findViewById(R.id.spinnerTemplate)).getSelectedItemPosition());
    }
}
