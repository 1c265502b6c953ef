/*
 * Collects the settings for a new measurement project, checks them, and writes them as a project
 * record with an empty trial array inside a new directory under the path passed in the launching
 * intent. onCreate binds the form views, shows or hides inputs by the value of BuildConfig.DROP,
 * and wires up Bluetooth. onResume builds a fresh device list adapter and starts a timed BLE scan,
 * and the scan callback feeds named devices into that adapter. The chosen device name and address
 * live in fields shared by the list click handler, the injection mode listener and validation.
 * addProject runs validateInput and then fillInProjectFromFields on a worker thread, and returns
 * the project name to the caller with RESULT_OK.
 */
package com.ixvetro.dropometer.UI;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.dropometer.Util.AndroidMPermissions;
import com.ixvetro.dropometer.Util.ProjectManager;
import com.ixvetro.dropometer.Util.SDCardHelper;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.bluetooth.BluetoothHelper;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.Template;
import com.ixvetro.libdropometer.model.TemplateRepository;
import com.ixvetro.libdropometer.model.TrialJSON;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity used to make new projects
 */
public class NewProjectActivity extends AppCompatActivity {

    /**
     * Stays null on hardware without an adapter; onCreate then disables automatic mode, and every
     * scan path checks for null before asking it for a scanner.
     */
    private BluetoothAdapter mBluetoothAdapter;

    boolean automaticChecked = false;

    /**
     * Replaced by a new instance on each onResume and emptied in onPause, so the list only shows
     * devices found since the activity last came to the foreground.
     */
    private DeviceListAdapter mDeviceListAdapter;

    /**
     * One Project instance fills up from three sources: the load dialog's file chooser, the form
     * fields in fillInProjectFromFields, and the BluetoothHelper that receives it at creation.
     */
    private Project project;

    private BluetoothHelper bluetoothHelper;
    private TemplateRepository templateRepository;
    /**
     * Entry i of this list appears at spinner position i + 1, because position 0 holds the "no
     * template" placeholder added in setupTemplateSpinner.
     */
    private List<Template> availableTemplates;

    ListView bluetoothDevices;
    RadioGroup radioGroupInjectionMode;
    TextView radioTitle;
    EditText syringeVolumeField;
    View bluetoothLayout;
    RadioButton automatic;
    RadioButton btnRadioManual;

    EditText projectName;
    EditText imageCalibrator;
    EditText gravity;
    EditText differential;

    Spinner algorithmSelector;
    View embeddedEnergyLayout;
    EditText stText;
    EditText stText2;
    EditText stText3;
    EditText l2mEditText;
    EditText l2pEditText;
    EditText l3mEditText;
    EditText l3pEditText;
    View tiltSTInput2;
    View tiltSTInput3;

    EditText stAdsaD;
    EditText volAdsaD;

    Spinner templateSpinner;
    LinearLayout layoutTemplateSelector;

    View l2bipolar;
    View l3bipolar;

    /**
     * Set by a list tap or when the Bluetooth section opens with an item already selected, and
     * reset to null when that section closes; validateInput needs both values in automatic mode.
     */
    private String deviceName;
    private String deviceAddress;

    /**
     * Registered in onCreate because the Activity Result API only accepts registration before the
     * activity is started. An OK result starts a scan; any other result sets bluetoothDeclined and
     * shows an error.
     */
    ActivityResultLauncher<Intent> enableBluetooth;
    // Set when the user declines to enable Bluetooth, so onResume does not ask again
    private boolean bluetoothDeclined;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_project);

        //Initialize all of the necessary UI elements
        radioTitle = findViewById(R.id.title_injection_mode);
        radioGroupInjectionMode = findViewById(R.id.radio_group_automatic);
        bluetoothDevices = findViewById(R.id.list_view_bluetooth_devices);
        syringeVolumeField = findViewById(R.id.edit_text_syringe_volume);
        bluetoothLayout = findViewById(R.id.embedded_data_input_bluetooth);
        automatic = findViewById(R.id.radio_button_automatic);
        btnRadioManual = findViewById(R.id.radio_button_manual);

        projectName = findViewById(R.id.projectNameText);
        imageCalibrator = findViewById(R.id.imageCalibrator);
        gravity = findViewById(R.id.gravityText);
        differential = findViewById(R.id.differentialText);

        algorithmSelector = findViewById(R.id.spinnerAlgSelector);
        embeddedEnergyLayout = findViewById(R.id.embedded_data_input_energy);
        stText = findViewById(R.id.stEditText);
        stText2 = findViewById(R.id.stEditText2);
        stText3 = findViewById(R.id.stEditText3);
        l2pEditText = findViewById(R.id.l2pEditText);
        l2mEditText = findViewById(R.id.l2mEditText);
        l3pEditText = findViewById(R.id.l3pEditText);
        l3mEditText = findViewById(R.id.l3mEditText);
        tiltSTInput2 = findViewById(R.id.tiltSTInput2);
        tiltSTInput3 = findViewById(R.id.tiltSTInput3);
        l2bipolar = findViewById(R.id.l2bipolar);
        l3bipolar = findViewById(R.id.l3bipolar);

        stAdsaD = findViewById(R.id.stAdsaD);
        volAdsaD = findViewById(R.id.volAdsaD);

        templateSpinner = findViewById(R.id.spinnerTemplate);
        layoutTemplateSelector = findViewById(R.id.layoutTemplateSelector);

        //initialize the repository of templates
        File sdDir = SDCardHelper.getSDDir(this, null);
        File templateBaseDir;
        // Templates are read from the parent of the project SD directory when one exists.
        // Otherwise they come from a folder under the external storage root.
        if (sdDir != null) {
            templateBaseDir = sdDir.getParentFile() != null ? sdDir.getParentFile() : sdDir;
        } else {
            templateBaseDir = new File(Environment.getExternalStorageDirectory(), "/DropAngle");
        }
        templateRepository = new TemplateRepository(templateBaseDir);

        // First fill of the template spinner; onResume fills it again so templates added while the
        // activity was in the background appear.
        setupTemplateSpinner();

        /*
         *********** Main logic starts here *************
         */

        // Create the toolbar and initiate it
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView tvToolbar = toolbar.findViewById(R.id.tvTitle);
        ImageView imgBack = toolbar.findViewById(R.id.btnBack);
        imgBack.setOnClickListener(v -> onBackPressed());
        tvToolbar.setText(R.string.projects);
        setSupportActionBar(toolbar);
        // Start time for the Log.v timing lines below, each of which logs the milliseconds elapsed
        // since this point.
        Long t1 = System.currentTimeMillis();
        //Create a new project object to store data
        project = new Project();

        enableBluetooth = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        scanLeDevice(true);
                    } else {
                        bluetoothDeclined = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Util.showPopupMessageDialog(NewProjectActivity.this, "Error enabling Bluetooth");
                            }
                        });
                    }
                }
        );

        //NORM, hide fields that aren't used for the normal model. This is ONLY for the surface energy version of the software
        //SURF_E, show user input for surface energy analysis
        if (BuildConfig.DROP == 4) {
            // In DROP 4 builds the energy inputs are shown. The algorithm spinner then decides
            // which surface tension and bipolar inputs are visible, and the template selector
            // appears only for algorithm position 0.
            embeddedEnergyLayout.setVisibility(View.VISIBLE);
            //show and hide fields as necessary based on algorithm selection
            algorithmSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    changeAlgUI(i);
                    updateTemplateSelectorVisibility(i == 0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // The selector starts hidden and reset to "no template" until the algorithm spinner
            // reports a selection.
            updateTemplateSelectorVisibility(false);
            //ADSA-D
        } else if (BuildConfig.DROP == 3) {
            //Hide some UI elements that aren't used for this package
            findViewById(R.id.imageCalibrator).setVisibility(View.GONE);
            findViewById(R.id.units_calibrator).setVisibility(View.GONE);
            findViewById(R.id.differentialText).setVisibility(View.GONE);
            findViewById(R.id.units_differential).setVisibility(View.GONE);
            findViewById(R.id.gravityText).setVisibility(View.GONE);
            findViewById(R.id.units_gravity).setVisibility(View.GONE);
            //Drop angle
        } else if (BuildConfig.DROP == 6) {
            // DROP 6 builds hide the injection mode chooser, so the radio group keeps its initial
            // checked state. The two extra fields shown here are required by validateInput and
            // stored as the project's first and third ST values.
            radioGroupInjectionMode.setVisibility(View.GONE);
            radioTitle.setVisibility(View.GONE);
            stAdsaD.setVisibility(View.VISIBLE);
            volAdsaD.setVisibility(View.VISIBLE);
            findViewById(R.id.units_st_adsaD).setVisibility(View.VISIBLE);
            findViewById(R.id.units_vol_adsaD).setVisibility(View.VISIBLE);
        }
        Log.v("newProject", "First if: " + (System.currentTimeMillis() - t1));

        //Ensure permissions; if they are not granted yet, ask to enable Bluetooth and location
        if (!AndroidMPermissions.checkPermissions(this)) {
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBluetooth.launch(enableBtIntent);
            enableLocation();
        }

        Log.v("newProject", "Permission request: " + (System.currentTimeMillis() - t1));

        // The listener flips the Bluetooth section's visibility on every change instead of reading
        // checkedId, which relies on the section starting hidden. It runs only after onCreate
        // returns, by which point bluetoothHelper, created further down, is set. Hiding the
        // section clears the chosen device; showing it connects the helper and takes the list's
        // current selection, if any.
        radioGroupInjectionMode.setOnCheckedChangeListener((group, checkedId) -> {
            if (bluetoothLayout.getVisibility() == View.VISIBLE) {
                bluetoothLayout.setVisibility(View.GONE);
                deviceName = null;
                deviceAddress = null;
            } else {
                bluetoothHelper.connect();
                bluetoothLayout.setVisibility(View.VISIBLE);
                BluetoothDevice device = (BluetoothDevice) bluetoothDevices.getSelectedItem();
                if (device != null) {
                    if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){
                        AndroidMPermissions.checkPermissions(this);
                    }
                    deviceName = device.getName();
                    deviceAddress = device.getAddress();
                }
            }
        });

        Log.v("newProject", "radio button: " + (System.currentTimeMillis() - t1));

        // Without the BLE system feature, automatic injection mode cannot be selected.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "Bluetooth Not Supported", Toast.LENGTH_SHORT).show();
            automatic.setEnabled(false);
        }
        Log.v("newProject", "Bluetooth check: " + (System.currentTimeMillis() - t1));

        //Initialize Bluetooth Services/binding
        bluetoothHelper = new BluetoothHelper(this, project, null);
        bluetoothHelper.onCreate();

       final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if(mBluetoothAdapter ==null){
            automatic.setEnabled(false);
        }

        //Allows the user to select the bluetooth device from a list
        bluetoothDevices.setOnItemClickListener((parent, view, position, id) -> {
            view.setSelected(true);
            final BluetoothDevice device = mDeviceListAdapter.getDevice(position);
            deviceName = device.getName();
            deviceAddress = device.getAddress();
        });
        // Both listeners ignore isChecked, so automaticChecked reflects whichever radio button
        // changed state last.
        automatic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                automaticChecked = true;
            }
        });
        btnRadioManual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                automaticChecked = false;
            }
        });
    }

    /**
     * Inflates the system menu with the correct options
     *
     * @param menu Device options menu
     * @return true to always display the menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_new_project, menu);
        // Loading an existing project is offered only in DROP 4 builds.
        if (BuildConfig.DROP != 4) {
            menu.findItem(R.id.load).setVisible(false);
        }
        return true;
    }

    /**
     * Handles clicks on the action bar activities
     *
     * @param item selected menu item
     * @return true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Sign out
        if (item.getItemId() == R.id.signOut) {
            Util.showLogOutDialog(this);
            return true;
        }
        //Loads project data from an existing project to make a new one
        else if (item.getItemId() == R.id.load) {
            // The dialog goes to the file chooser, which loads the selected project's data into
            // the shared project object. When the dialog is dismissed, the form is refilled from
            // that object using the algorithm currently selected in the spinner.
            AlertDialog.Builder alert = Util.createAlertDialog(getString(R.string.choose_file), "", this);
            AlertDialog mAlertDialog = alert.create();
            mAlertDialog.setOnDismissListener(dismissedDialog -> fillInFieldsFromProject(algorithmSelector.getSelectedItemPosition()));
            //Invoke file chooser for choosing existing projects
            ProjectManager.createFileChooser(getCurrentFocus(), project, this, mAlertDialog);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the result of a permission request
     *
     * @param requestCode  identifying request code
     * @param permissions  permissions to be granted
     * @param grantResults results for granted/denied permissions
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array means the request was interrupted without an answer; the
        // process then exits after a short message.
        if (grantResults.length == 0) {
            Util.displayShortSystemStatusMessage(this, "Permissions are required to continue", false);
            System.exit(1);
        }
        //Ensure all permissions were granted
        for (final int result : grantResults) {
            // Any denial shows a message, asks for the permissions again and returns, so scanning
            // waits until a later result grants them all.
            if (result != PackageManager.PERMISSION_GRANTED) {
                Util.displayShortSystemStatusMessage(this, "Permissions are required to continue", false);
                //Ask for the permissions again
                AndroidMPermissions.checkPermissions(this);
                return;
            }
        }
        // Automatic mode is enabled (where the device has BLE and a Bluetooth adapter) and scanning
        // starts only after every permission is granted.
        automatic.setEnabled(mBluetoothAdapter != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
        scanLeDevice(true);
    }

    /**
     * Ends the activity with a cancelled result
     *
     * @param view device view
     */
    public void cancel(View view) {
        // Sets RESULT_CANCELED with an empty intent and finishes, so the caller receives no
        // project.
        final Thread cancelThread = new Thread(() -> {
            //Return to system with result cancelled
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        });
        cancelThread.start();
    }

    /**
     * Stops scanning and clears the device list
     */
    @Override
    protected void onPause() {
        // The scan is stopped before the list is cleared so callbacks do not refill it while
        // paused; onResume installs a fresh adapter and scans again.
        super.onPause();
        scanLeDevice(false);
        mDeviceListAdapter.clear();
        bluetoothHelper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled() && !bluetoothDeclined) {
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBluetooth.launch(enableBtIntent);
            enableLocation();
        }

        //Create a new device list adapter and scan for devices
        mDeviceListAdapter = new DeviceListAdapter();
        bluetoothDevices.setAdapter(mDeviceListAdapter);
        bluetoothHelper.onResume();
        scanLeDevice(true);
        setupTemplateSpinner();
    }

    @Override
    protected void onDestroy() {
        bluetoothHelper.onDestroy();
        super.onDestroy();
    }

    /**
     * Rebuilds the spinner from the repository each time it is called. With templates A and B, for
     * example, the positions are 0 for the placeholder, 1 for A and 2 for B, which is the mapping
     * getSelectedTemplateName and fillInFieldsFromProject depend on.
     */
    private void setupTemplateSpinner() {
        availableTemplates = templateRepository.getAll();
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.template_no_selection));
        for (Template t : availableTemplates) {
            names.add(t.getName());
        }
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, names);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        templateSpinner.setAdapter(spinnerAdapter);
        //Outside SURF_E builds the template selector is always shown; SURF_E builds control it in updateTemplateSelectorVisibility
        if (BuildConfig.DROP != 4) {
            layoutTemplateSelector.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows or hides the template selector, resetting it to no template when hidden.
     */
    private void updateTemplateSelectorVisibility(boolean surfaceTensionSpectrumVisible) {
        // Called with true only when algorithm position 0 is selected. Resetting to position 0
        // when hidden keeps a hidden selection from being saved.
        layoutTemplateSelector.setVisibility(surfaceTensionSpectrumVisible ? View.VISIBLE : View.GONE);
        if (!surfaceTensionSpectrumVisible) {
            templateSpinner.setSelection(0);
        }
    }

    /**
     * @return the filename of the selected template, or null if no template is chosen
     */
    private String getSelectedTemplateName() {
        // Spinner position 2 maps to template index 1, the second template. Position 0 (the
        // placeholder) and -1 (no selection) both give null, as does an index past the end of
        // availableTemplates.
        int pos = templateSpinner.getSelectedItemPosition();
        if (pos <= 0) return null; // 0 = "No Template"
        int templateIndex = pos - 1;
        if (templateIndex < availableTemplates.size()) {
            return availableTemplates.get(templateIndex).getName();
        }
        return null;
    }

    /**
     * Starting a scan posts a stop after 3000 ms on a Handler bound to the calling thread's
     * looper, here the main thread, and starts the scan on a new thread. Start and stop use the
     * same mLeScanCallback, which is how the scanner matches the stop to the scan. Each call with
     * true posts its own delayed stop.
     */
    private void scanLeDevice(final boolean enable) {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)!=PackageManager.PERMISSION_GRANTED){
            AndroidMPermissions.checkPermissions(this);
        }
        if (enable) {
            //Stops scanning after 3 seconds
            new Handler().postDelayed(() -> {
                BluetoothLeScanner bluetoothLeScanner = null;
                if (mBluetoothAdapter!= null) {
                    bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
                if (bluetoothLeScanner!= null) {
                    bluetoothLeScanner.stopScan(mLeScanCallback);
                }
                invalidateOptionsMenu();
            }, 3000);
            new Thread(() -> {
                BluetoothLeScanner bluetoothLeScanner = null;
                if (mBluetoothAdapter != null) {
                    bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                }
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.startScan(mLeScanCallback);
                }
            }).start();
        } else {
            //Stops scanning immediately
            BluetoothLeScanner bluetoothLeScanner = null;
            if (mBluetoothAdapter!= null) {
                bluetoothLeScanner =mBluetoothAdapter.getBluetoothLeScanner();
            }
            if (bluetoothLeScanner!= null ) {
                bluetoothLeScanner.stopScan(mLeScanCallback);
            }
        }
        // Rebuilds the options menu after each change in scan state.
        invalidateOptionsMenu();
    }

    //List adapter class

    private static class ViewHolder {
        TextView deviceName;
    }

    /**
     * Backs the device ListView with an ArrayList kept in discovery order. The row position serves
     * both as the index into that list and as the item id.
     */
    private class DeviceListAdapter extends BaseAdapter {

        private ArrayList<BluetoothDevice> devices;
        private LayoutInflater inflater;

        DeviceListAdapter() {
            super();
            devices = new ArrayList<>();
            inflater = NewProjectActivity.this.getLayoutInflater();
        }

        /**
         * Duplicate reports from repeated advertisements are dropped; BluetoothDevice equality
         * compares hardware addresses.
         */
        void addDevice(BluetoothDevice device) {
            if (!devices.contains(device)) {
                devices.add(device);
            }
        }

        BluetoothDevice getDevice(int position) {
            return devices.get(position);
        }

        void clear() {
            devices.clear();
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            return devices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // Rows are inflated only when the ListView has no recycled view to offer; a
                // recycled view already carries its ViewHolder as its tag.
                view = inflater.inflate(R.layout.list_row_device, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceName = view.findViewById(R.id.device_name);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = devices.get(i);
    		if(ContextCompat.checkSelfPermission(NewProjectActivity.this, Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){
    			AndroidMPermissions.checkPermissions(NewProjectActivity.this);
            }
            // Newlines are stripped from the advertised name so each row shows a single line. A
            // null or empty name shows the unknown_device string instead.
            final String deviceName = device.getName();
            if (deviceName != null && deviceName.length() > 0) {
                viewHolder.deviceName.setText(deviceName.replaceAll("\n", ""));
            } else {
                viewHolder.deviceName.setText(R.string.unknown_device);
            }
            return view;
        }
    }
 // Device scan callback.
    private ScanCallback mLeScanCallback =
            new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    IxvetroLogger.writeLine("newProject", "Scan callback");
	                runOnUiThread(()-> {
                		if(ContextCompat.checkSelfPermission(NewProjectActivity.this, Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){
                			AndroidMPermissions.checkPermissions(NewProjectActivity.this);
                        }
                        if(result==null){
                            IxvetroLogger.writeLine("newProject", "Error scanning for devices: result is null");
                            return;
                        }
                        if(result.getDevice()==null){
                            IxvetroLogger.writeLine("newProject", "Error scanning for devices: Device is null");
                            return;
                        }
                        if(result.getDevice().getName()==null){
                            IxvetroLogger.writeLine("newProject", "Error scanning for devices: Device has no name");
                            return;
                        }
                        if (result.getDevice().getName() != null) {
                            mDeviceListAdapter.addDevice(result.getDevice());
                            mDeviceListAdapter.notifyDataSetChanged();
                        }
	                });
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    IxvetroLogger.writeLine("newProject", "Batch scan results");
                    // Batch results are posted one runnable per result and are added without the
                    // name check, so unnamed devices from a batch show as unknown.
                    super.onBatchScanResults(results);
                    for(ScanResult sr: results) {
                        runOnUiThread(() -> {
                            mDeviceListAdapter.addDevice(sr.getDevice());
                            mDeviceListAdapter.notifyDataSetChanged();
                        });
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // A failed scan is only logged; the list keeps what it already had and no
                    // retry is made.
                    super.onScanFailed(errorCode);
                    IxvetroLogger.writeLine("newProject", "Error scanning for devices: " + errorCode);
                }

            };

    /**
     * Creates a new project and appropriate directory as long as the user input was valid.
     *
     * @param view add button
     */
    public void addProject(View view) {
        // The template name is read here on the UI thread, before the worker thread starts, so the
        // spinner is not read from the background.
        String capturedTemplateName = getSelectedTemplateName();
        IxvetroLogger.writeLine("newProject", "addProject: capturedTemplateName='" + capturedTemplateName + "' spinnerPos=" + templateSpinner.getSelectedItemPosition() + " availableTemplates=" + availableTemplates.size());

        //Writes the new project on a separate thread
        Thread addNewProjectThread = new Thread(() -> {
            //Check that all of the user input values are appropriate
            boolean ok = validateInput();
            //If the user input values were okay then make a new project and end this activity
            if (ok) {
                try {
                    project.setProjectName(extractText(projectName));
                    project.setCreatedDate(com.ixvetro.libdropometer.util.Util.PROJECT_DATE_FORMAT.format(new Date()));
                    project.setAppVersion("1.5.1.1");
                    // The trial file is named after the directory: for project name "Run1" under
                    // path "/p" it becomes /p/Run1/Run1TrialArray.txt, and the project path
                    // becomes /p/Run1.
                    File trialFile = new File(getProjectDir(),
                            getProjectDir().getName() + "TrialArray.txt");
                    TrialJSON.newTrialArray(trialFile);
                    project.setTrialFilePath(trialFile.getAbsolutePath());
                    project.setProjectPath(getPath() + "/" + project.getProjectName());
                    // fillInProjectFromFields saves the template from the spinner and writes the
                    // JSON. The captured template name then replaces that value, and the device
                    // fields are added before the second writeJSON, which holds the final record.
                    fillInProjectFromFields();
                    project.setTemplateName(capturedTemplateName);
                    IxvetroLogger.writeLine("newProject", "addProject: writing JSON with templateName='" + project.getTemplateName() + "' path='" + project.getProjectPath() + "'");
                    project.setDeviceName(deviceName);
                    project.setDeviceAddress(deviceAddress);
                    // The saved automatic flag comes from the radio group's checked id, not from
                    // automaticChecked.
                    project.setAutomatic(radioGroupInjectionMode.getCheckedRadioButtonId() == R.id.radio_button_automatic);
                    project.writeJSON();
                    //Update the homepage list view adapter
                    Util.updateList(project, this);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("projectName", project.getProjectName());
                    setResult(RESULT_OK, returnIntent);
                    IxvetroLogger.writeLine("AUTOMATIC CHECK", project.isAutomatic() + "");
                    finish();

                } catch (Exception e) {
                    // Any failure, including a number-parse error from the fields, shows err_write
                    // on the UI thread and logs the message; the activity stays open.
                    runOnUiThread(() ->
                            Util.showPopupMessageDialog(this, getString(R.string.err_write)));
                    IxvetroLogger.writeLine("NPA", getString(R.string.err_write) + ": " + e.getMessage());
                }
            }
        });
        //start the new project thread
        addNewProjectThread.start();
    }


    /**
     * Update the user interface to only show the options that are relevant to the algorithm the user selected
     *
     * @param algorithm algorithm to choose
     */
    private void changeAlgUI(int algorithm) {
        // Position 0 shows one surface tension field; 1 shows three; 2 shows three plus the two
        // bipolar rows. Each case resets every optional view, so switching back and forth leaves
        // no stale rows visible. Other positions change nothing.
        switch (algorithm) {
            //******CL**********
            case 0:
                tiltSTInput2.setVisibility(View.GONE);
                tiltSTInput3.setVisibility(View.GONE);
                stText.setHint(getApplicationContext().getString(R.string.automaticSTN));
                l2bipolar.setVisibility(View.GONE);
                l3bipolar.setVisibility(View.GONE);
                break;
            //******Tilt**********
            case 1:
                tiltSTInput2.setVisibility(View.VISIBLE);
                tiltSTInput3.setVisibility(View.VISIBLE);
                stText.setHint(getApplicationContext().getString(R.string.automaticSTF));
                stText2.setHint(getApplicationContext().getString(R.string.automaticST2F));
                stText3.setHint(getApplicationContext().getString(R.string.automaticST3F));
                l2bipolar.setVisibility(View.GONE);
                l3bipolar.setVisibility(View.GONE);
                break;
            //******Oscillating**********
            case 2:
                tiltSTInput2.setVisibility(View.VISIBLE);
                tiltSTInput3.setVisibility(View.VISIBLE);
                stText.setHint(getApplicationContext().getString(R.string.automaticSTO));
                stText2.setHint(getApplicationContext().getString(R.string.automaticST2O));
                stText3.setHint(getApplicationContext().getString(R.string.automaticST3O));
                l2bipolar.setVisibility(View.VISIBLE);
                l3bipolar.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Fills in the input fields using information from a previously existing project input by the user. For the convenience of the user.
     *
     * @param algorithm the algorithm selected for use
     */
    private void fillInFieldsFromProject(int algorithm) {
        // Only non-empty names and positive numbers are copied into the form, so a loaded project
        // with zero or unset values leaves the current field text in place.
        if (project.getProjectName() != null && !project.getProjectName().isEmpty()) {
            projectName.setText(project.getProjectName());
        }
        if (project.getImageCalibrator() > 0) {
            imageCalibrator.setText(String.valueOf(project.getImageCalibrator()));
        }
        if (project.getDifferential() > 0) {
            differential.setText(String.valueOf(project.getDifferential()));
        }
        if (project.getGravity() > 0) {
            gravity.setText(String.valueOf(project.getGravity()));
        }
        //ADSA-D specific code, where the stAdsaD and volAdsaD fields are shown
        if (BuildConfig.DROP == 6) {
            // In DROP 6 builds, the current stAdsaD and volAdsaD texts are copied into the
            // project's first and third ST values before the switch below shows them.
            project.setSt1st(extractDouble(stAdsaD));
            project.setSt3rd(extractDouble(volAdsaD));
        }
        // The algorithm argument decides which ST and bipolar values are shown, matching the
        // fields that changeAlgUI makes visible for that position.
        switch (algorithm) {
            //******CL**********
            case 0:
                if (project.getSt1st() > 0) {
                    stText.setText(String.valueOf(project.getSt1st()));
                }
                break;
            //******Tilt**********
            case 1:
                if (project.getSt1st() > 0) {
                    stText.setText(String.valueOf(project.getSt1st()));
                }
                if (project.getSt2nd() > 0) {
                    stText2.setText(String.valueOf(project.getSt2nd()));
                }
                if (project.getSt3rd() > 0) {
                    stText3.setText(String.valueOf(project.getSt3rd()));
                }
                break;
            //******Oscillating**********
            case 2:
                if (project.getSt1st() > 0) {
                    stText.setText(String.valueOf(project.getSt1st()));
                }
                if (project.getSt2nd() > 0) {
                    stText2.setText(String.valueOf(project.getSt2nd()));
                }
                if (project.getSt3rd() > 0) {
                    stText3.setText(String.valueOf(project.getSt3rd()));
                }
                if (project.getL2m() > 0) {
                    l2mEditText.setText(String.valueOf(project.getL2m()));
                }
                if (project.getL2p() > 0) {
                    l2pEditText.setText(String.valueOf(project.getL2p()));
                }
                if (project.getL3m() > 0) {
                    l3mEditText.setText(String.valueOf(project.getL3m()));
                }
                if (project.getL3p() > 0) {
                    l3pEditText.setText(String.valueOf(project.getL3p()));
                }
                break;
        }
        // Restore template selection
        if (project.getTemplateName() != null && !project.getTemplateName().isEmpty() && availableTemplates != null) {
            for (int i = 0; i < availableTemplates.size(); i++) {
                if (availableTemplates.get(i).getName().equals(project.getTemplateName())) {
                    templateSpinner.setSelection(i + 1); // +1 for "No Template" at index 0
                    break;
                }
            }
        }
    }

    /**
     * Assigns user input information to the project object to be stored or evaluated
     */
    private void fillInProjectFromFields() throws IOException {
        // Blank fields fall back to defaults: a blank calibrator becomes 5.0, a blank differential
        // 0.9982 and a blank gravity 9.8. Non-numeric text makes Double.valueOf throw
        // NumberFormatException, which reaches the catch in addProject.
        String number = extractText(imageCalibrator);
        if (number.isEmpty()) {
            project.setImageCalibrator(5.0);
        } else {
            project.setImageCalibrator(Double.valueOf(number));
        }
        number = extractText(differential);
        if (number.isEmpty()) {
            project.setDifferential(0.9982);
        } else {
            project.setDifferential(Double.valueOf(number));
        }
        number = extractText(gravity);
        if (number.isEmpty()) {
            project.setGravity(9.8);
        } else {
            project.setGravity(Double.valueOf(number));
        }
        project.setSyringeVolume("250");
        // The syringe volume must parse as a whole number. "300" is stored as "300"; "12.5", or
        // text with a leading space (this field is not trimmed), fails to parse and falls back to
        // "250".
        if (!syringeVolumeField.getText().toString().isEmpty()) {
            try {
                int i = Integer.valueOf(syringeVolumeField.getText().toString());
                project.setSyringeVolume(String.valueOf(i));
            } catch (Exception e) {
                e.printStackTrace();
                project.setSyringeVolume("250");
            }
        } else {
            project.setSyringeVolume("250");
        }
        //NORM, everything in this if statement is specifically for the Surface energy version
        if (BuildConfig.DROP == 4) {
            //Save ST and Light values to the existing project
            project.setAlg(algorithmSelector.getSelectedItemPosition());
            switch (algorithmSelector.getSelectedItemPosition()) {
                //******CL**********
                case 0:
                    project.setSt1st(extractDouble(stText));
                    project.setAutoST1(false);
                    break;
                //******Tilt**********
                case 1:
                    project.setSt1st(extractDouble(stText));
                    project.setSt2nd(extractDouble(stText2));
                    project.setSt3rd(extractDouble(stText3));
                    project.setAutoST1(false);
                    project.setAutoST2(false);
                    project.setAutoST3(false);
                    break;
                //******Oscillating**********
                case 2:
                    project.setSt1st(extractDouble(stText));
                    project.setSt2nd(extractDouble(stText2));
                    project.setSt3rd(extractDouble(stText3));
                    project.setL2m(extractDouble(l2mEditText));
                    project.setL2p(extractDouble(l2pEditText));
                    project.setL3m(extractDouble(l3mEditText));
                    project.setL3p(extractDouble(l3pEditText));
                    project.setAutoST1(false);
                    project.setAutoST2(false);
                    project.setAutoST3(false);
                    break;
            }
            //ADSA-D
        } else if (BuildConfig.DROP == 6) {
            project.setSt1st(extractDouble(stAdsaD));
            project.setSt3rd(extractDouble(volAdsaD));
        }
        // Save selected template name (may be null)
        project.setTemplateName(getSelectedTemplateName());
        //Write the project data to a file
        project.writeJSON();
    }

    /**
     * Checks that the user input was valid for creating a new project. Checks that a project of a similar name does not already exist and that all necessary fields for the chosen algorithm are filled in.
     *
     * @return True if all user input is valid, and false if any input is invalid
     */
    private boolean validateInput() {
        //Validate the entered name
        boolean nameAppropriate;
        boolean inputAppropriate = true;
        boolean bluetoothConnected = true;
        nameAppropriate = true;

        // An empty name is flagged but does not stop the checks; other field errors are still
        // marked, and nameAppropriate later prevents the delete.
        if (extractText(projectName).isEmpty()) {
            Util.setError(this, projectName, getString(R.string.NameEmpty));
            nameAppropriate = false;
        }
        // No project path error:
        if (getPath() == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Util.showPopupMessageDialog(NewProjectActivity.this, getString(R.string.err_project_creation));
                }
            });
            return false;
        }
        File dir = getProjectDir();

        //If the project directory already exists
        try {
            // With an empty name, dir is the root path itself, which already exists. The name test
            // keeps that case from counting as a duplicate project and from counting as a failed
            // mkdirs.
            if (dir.exists() && dir.isDirectory() && !extractText(projectName).isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Util.showPopupMessageDialog(NewProjectActivity.this, getString(R.string.err_project_exists));
                    }
                });
                return false;
            }

            //Attempt to make the project directory
            if (!dir.mkdirs() && !extractText(projectName).isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Util.showPopupMessageDialog(NewProjectActivity.this, getString(R.string.err_make_dir));
                    }
                });
                return false;
            }
        } catch (NullPointerException e) {
            //The project directory could not be checked
            IxvetroLogger.writeLine("UTILCLASS", "Error checking dir");
        }

        //NORM, this only checks for the surface Energy version
        //SURF_E, validate the new project specifically for surface energy
        if (BuildConfig.DROP == 4) {
            switch (algorithmSelector.getSelectedItemPosition()) {
                //******CL**********
                case 0:
                    if (extractText(stText).isEmpty()) {
                        Util.setError(this, stText, getString(R.string.err_empty_field));
                        inputAppropriate = false;
                    }
                    break;
                //******Tilt**********
                case 1:
                    if (extractText(stText).isEmpty()) {
                        Util.setError(this, stText, getString(R.string.err_empty_field));
                        inputAppropriate = false;
                    }
                    if (extractText(stText2).isEmpty()) {
                        Util.setError(this, stText2, getString(R.string.err_empty_field));
                        inputAppropriate = false;
                    }
                    if (extractText(stText3).isEmpty()) {
                        Util.setError(this, stText3, getString(R.string.err_empty_field));
                        inputAppropriate = false;
                    }
                    break;
                //******Oscillating**********
                case 2:
                    if (extractText(stText).isEmpty()) {
                        Util.setError(this, stText, getString(R.string.err_empty_field));
                        inputAppropriate = false;
                    }
                    if (extractText(stText2).isEmpty()) {
                        Util.setError(this, stText2, getString(R.string.err_empty_field));
                        inputAppropriate = false;
                    }
                    if (extractText(stText3).isEmpty()) {
                        Util.setError(this, stText3, getString(R.string.err_empty_field));
                        inputAppropriate = false;
                    }
                    if (extractText(l2mEditText).isEmpty()) {
                        Util.setError(this, l2mEditText, getString(R.string.err_empty_field));
                        inputAppropriate = false;
                    }
                    if (extractText(l2pEditText).isEmpty()) {
                        Util.setError(this, l2pEditText, getString(R.string.err_empty_field));
                        inputAppropriate = false;
                    }
                    if (extractText(l3mEditText).isEmpty()) {
                        Util.setError(this, l3mEditText, getString(R.string.err_empty_field));
                        inputAppropriate = false;
                    }
                    if (extractText(l3pEditText).isEmpty()) {
                        Util.setError(this, l3pEditText, getString(R.string.err_empty_field));
                        inputAppropriate = false;
                    }
                    break;
            }
            //ADSA-D, this only checks for the ADSA-D version
        } else if (BuildConfig.DROP == 6) {
            if (extractText(stAdsaD).isEmpty()) {
                Util.setError(this, stAdsaD, getString(R.string.err_empty_field));
                inputAppropriate = false;
            }
            if (extractText(volAdsaD).isEmpty()) {
                Util.setError(this, volAdsaD, getString(R.string.err_empty_field));
                inputAppropriate = false;
            }
        }
        // In automatic mode a device must be chosen, and its name must begin with the required
        // device name prefix; otherwise a popup explains which step is missing.
        if (radioGroupInjectionMode.getCheckedRadioButtonId() == R.id.radio_button_automatic) {
            if (deviceAddress == null) {
                bluetoothConnected = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Util.showPopupMessageDialog(NewProjectActivity.this, getString(R.string.choose_bluetooth_device));
                    }
                });
            } else {
                if (deviceName == null || !deviceName.startsWith("Dropometer")) {
                    bluetoothConnected = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.showPopupMessageDialog(NewProjectActivity.this, getString(R.string.choose_dropometer_bluetooth_device));
                        }
                    });
                }
            }
        }

        //If everything checks out
        if (nameAppropriate && inputAppropriate && bluetoothConnected) {
            return true;

        } else {
            //Delete the file if one could have been started (with no name, dir is the root folder itself)
            if (nameAppropriate) dir.delete();
            return false;
        }
    }

    /**
     * Gets the path to the root application directory passed in the intent extras
     *
     * @return path to the project root
     */
    private String getPath() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String path = null;
        // The path comes from the "path" extra of the launching intent; null when there are no
        // extras or that key is absent.
        if (extras != null) {
            path = extras.getString("path");
        }
        return path;
    }

    /**
     * Gets the directory of the new project, named after the entered project name
     *
     * @return project directory, or the external storage directory if no path was given
     */
    private File getProjectDir() {
        String path = getPath();
        // The project directory is the path plus the trimmed project name. A blank name gives path
        // + "/", which resolves to the root folder itself.
        if (path == null)
            return Environment.getExternalStorageDirectory();
        return new File(path + "/" + extractText(projectName));
    }

    /**
     * Gets the String value from the given EditText element
     *
     * @param editText EditText element to be used
     * @return String text value from the given element
     */
    private String extractText(EditText editText) {
        // The text is trimmed, so a name of only spaces counts as empty; a null view gives "".
        if (editText == null)
            return "";
        return editText.getText().toString().trim();
    }

    /**
     * Gets the double value from the given EditText element
     *
     * @param editText EditText element to be used
     * @return double text value from the given element
     */
    private double extractDouble(EditText editText) {
        // Double.valueOf throws NumberFormatException for blank or non-numeric text, so callers
        // pass fields that validateInput has required, or let the exception reach addProject's
        // handler.
        if (editText == null)
            return 0;
        return Double.valueOf(editText.getText().toString().trim());
    }

    /**
     * Checks whether or not the user has enabled location services for use with Bluetooth discovery
     */
    private void enableLocation() {
        boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        try {
            // The network provider is queried only when GPS is off. An exception leaves both flags
            // false, so the dialog is shown.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!gps_enabled)
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            IxvetroLogger.writeLine("newProject", "Error checking location");
        }
        // With no location provider on, the dialog's OK button opens the system location settings;
        // the result is not checked when the user returns.
        if (!gps_enabled && !network_enabled) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.locationRequired);
            alertDialog.setMessage(R.string.text_location_required);
            alertDialog.setPositiveButton(getResources().getString(R.string.dialog_ok), (dialog1, which) -> {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            });
            alertDialog.show();
        }
    }
}
