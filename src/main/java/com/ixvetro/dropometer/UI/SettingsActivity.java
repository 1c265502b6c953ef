/*
 * Builds the settings screen, showing only the buttons that fit the screen it was opened from (the
 * "comingfrom" extra). It ties the help and SD switches to PrefManager flags and wires each button
 * to a dialog, another activity, the backup service, an update check or AI activation. The project
 * extra, loaded only when opened from project detail, is shared by the database check and surface
 * quality handlers. The surface quality flow reloads the project from JSON and opens a config
 * dialog. That dialog's input goes through parseDecimalInput and validateSurfaceQualityInput
 * before it is written back with writeJSON. The dialog can also fill its range from a template
 * read from a TemplateRepository.
 */
package com.ixvetro.dropometer.UI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.dropometer.UI.customViews.DatabaseRecoveryDialog;
import com.ixvetro.dropometer.Util.BackupService;
import com.ixvetro.dropometer.Util.PrefManager;
import com.ixvetro.dropometer.Util.SDCardHelper;
import com.ixvetro.dropometer.Util.StorageSpace;
import com.ixvetro.dropometer.Util.Updater;
import com.ixvetro.dropometer.Util.UpdaterListener;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.config.Activator;
import com.ixvetro.dropometer.config.ActivatorQR;
import com.ixvetro.dropometer.config.Config;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.SurfaceQualityConfig;
import com.ixvetro.libdropometer.model.Template;
import com.ixvetro.libdropometer.model.TemplateRepository;
import com.ixvetro.libdropometer.service.IxvetroLogger;
import com.github.javiersantos.appupdater.enums.UpdateFrom;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SettingsActivity extends AppCompatActivity {
    String opt=null;
    private ImageView imgBack;
    private String comingFrom = "";
    private String accountKey;
    private RelativeLayout rLayoutSdCardSwitch;
    private Button btnArchiveProjects;
    private Switch cbToggleML;
    private Button btnThirdParty;
    private Button btnAbout;
    private Button btnReportAnIssue;
    private Button btnChangeCloudService;
    private Button btnBackup;
    private Button btnCheckDatabase;
    private Button btnTemplateManager;
    private Button btnSurfaceQuality;
    private Switch cbSdcard;
    private Button btnActivateAI;
    private RelativeLayout MLLayout_toggle_ml;
    /**
     * Set only when opened from project detail with a "project" extra, so every other origin
     * leaves it null; the surface quality handler checks for that.
     */
    private Project project;
    String userEmail;
    PrefManager prefManager;
    private Switch cbHelpMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefManager = new PrefManager(this);

        // Forwarded to ArchiveProjectsActivity and SurfaceQualityMatrixActivity; the
        // "accountslist" value read next goes to TemplatesActivity and the matrix activity.
        accountKey = getIntent().getStringExtra("account");
        userEmail=getIntent().getStringExtra("accountslist");

        // getStringExtra returns null when the extra is missing, which is why the branch below
        // tests hasExtra before calling equals.
        comingFrom = getIntent().getStringExtra("comingfrom");
        rLayoutSdCardSwitch = findViewById(R.id.RLayout_sdcard_switch);
        btnArchiveProjects = findViewById(R.id.archiveProjects);
        btnReportAnIssue = findViewById(R.id.btnReportAnIssue);
        btnThirdParty =findViewById(R.id.btnThirdparty);
        btnAbout = findViewById(R.id.btnAbout);
        btnBackup = findViewById(R.id.btnBackup);
        btnChangeCloudService = findViewById(R.id.btnCloudService);

        cbHelpMessage = findViewById(R.id.cbHelpMessage);
        cbSdcard = findViewById(R.id.cbUserSdCard);
        btnActivateAI = findViewById(R.id.btnEnableAI);

        btnCheckDatabase = findViewById(R.id.btnCheckDatabase);
        btnTemplateManager = findViewById(R.id.btnTemplateManager);
        btnSurfaceQuality = findViewById(R.id.btnSurfaceQuality);
        cbToggleML = findViewById(R.id.cbToggleML);
        MLLayout_toggle_ml = findViewById(R.id.MLLayout_toggle_ml);


        // Each known origin reveals its own subset of buttons; an unknown value or a missing extra
        // leaves every button as the layout defines it.
        if (getIntent().hasExtra("comingfrom")) {
            if (comingFrom.equals("accounts")) {
                btnThirdParty.setVisibility(View.VISIBLE);
                btnAbout.setVisibility(View.VISIBLE);
            } else if (comingFrom.equals("projects")) {
                btnArchiveProjects.setVisibility(View.VISIBLE);
                btnTemplateManager.setVisibility(View.VISIBLE);
            } else if (comingFrom.equals("projectDetail")) {
                // The database check button needs the project for its dialog, so it is revealed
                // only when the extra is present.
                if (getIntent().hasExtra("project")) {
                    project = (Project) getIntent().getSerializableExtra("project");
                    btnCheckDatabase.setVisibility(View.VISIBLE);
                }
                btnTemplateManager.setVisibility(View.VISIBLE);
                // Surface quality is offered only when the build constant DROP is 1 and a project
                // was actually received.
                if (BuildConfig.DROP == 1 && project != null) {
                    btnSurfaceQuality.setVisibility(View.VISIBLE);
                }
            }
        }

        // Switch states are synced before the listeners are attached, so these setChecked calls do
        // not fire them and write the same values back.
        if (prefManager.getHelpMessage()) {
            cbHelpMessage.setChecked(true);
        }

        if (prefManager.getSdcard()) {
            cbSdcard.setChecked(true);
        }


        cbHelpMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefManager.setHelpMessage (isChecked);
            }
        });


        cbSdcard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is saved through PrefManager, then read back through isSDActivated from
                // the "drop app preferences" file. The two agree only if PrefManager stores it
                // under that file and key.
                prefManager.setSdcard(isChecked);
                opt="sd status key";

                boolean sdIsActivated= isSDActivated (SettingsActivity.this);

                if (sdIsActivated) {
                    // When that flag is on and no external storage is present, the cloud status
                    // flag in the same prefs file is cleared.
                    if (!StorageSpace.externalMemoryAvailable()) {
                        IxvetroLogger.writeLine("CONFIG_CLASS", "No sd installed");
                        Util.displaySystemStatusMessage(SettingsActivity.this, "There is not SD card in the phone");

                        SharedPreferences sp;
                        sp = SettingsActivity.this.getSharedPreferences("drop app preferences", Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = sp.edit();

                        // apply() writes to disk in the background, but readers of the same
                        // preferences file see the new value at once.
                        editor.putBoolean("cloud status key", false);
                        editor.apply();
                    }
                }
                else {
                    IxvetroLogger.writeLine("CONFIG_CLASS", "Changing sd config");
                }


            }
        });


        btnChangeCloudService.setOnClickListener(v -> Config.displayServiceSelection(SettingsActivity.this));

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView tvToolbar = toolbar.findViewById(R.id.tvTitle);
        imgBack = toolbar.findViewById(R.id.btnBack);
        tvToolbar.setText(R.string.setting_text);
        // Registering the custom toolbar as the action bar lets the options menu callbacks below
        // attach to it.
        setSupportActionBar(toolbar);

        imgBack.setOnClickListener(v -> onBackPressed());

        btnThirdParty.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(R.string.license).setCancelable(true).setMessage(R.string.license_3rd_parties);
            builder.create().show();
        });

        btnAbout.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(org.beyka.tiffbitmapfactory.R.string.app_name).setCancelable(true).setMessage("Version: 1.5.1.1")
                    .setPositiveButton("Check for updates", (dialogInterface, i) -> {
                        Updater updater = new Updater(SettingsActivity.this).setUpdateFrom(UpdateFrom.XML).setUpdateXML("https://download.vendor.example/update.xml").withListener(new UpdaterListener(SettingsActivity.this, true));
                        updater.start();
                        dialogInterface.dismiss();
                    }).setNeutralButton(R.string.accept, (dialog, i) -> dialog.dismiss());
            builder.create().show();
        });

        btnArchiveProjects.setOnClickListener(v -> {
            Intent in = new Intent(SettingsActivity.this, ArchiveProjectsActivity.class);
            in.putExtra("account", accountKey);
            startActivity(in);
        });

        btnReportAnIssue.setOnClickListener(v -> {
            // ACTION_SENDTO with a mailto URI targets mail apps only; the chooser lets the user
            // pick one each time.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vendor.example"));
            startActivity(Intent.createChooser(emailIntent, "Share via"));
        });

        // Action code 1 is handed to BackupService. The activity then finishes at once, so the
        // user lands back on the previous screen while the service works.
        btnBackup.setOnClickListener(v -> {
            Intent backup = new Intent(SettingsActivity.this, BackupService.class);
            backup.putExtra("action", 1);
            startService(backup);
            finish();
        });

        btnCheckDatabase.setOnClickListener(v -> {
            DatabaseRecoveryDialog dialog = new DatabaseRecoveryDialog(SettingsActivity.this, project);
            dialog.create();
            // Made non-cancelable so a back press or outside tap cannot close the recovery dialog.
            dialog.setCancelable(false);
            dialog.show();
        });

        btnTemplateManager.setOnClickListener(v -> {
            Intent i = new Intent(SettingsActivity.this, TemplatesActivity.class);
            i.putExtra("accountslist", userEmail);
            startActivity(i);
        });

        btnSurfaceQuality.setOnClickListener(v -> {
            // The listener is attached whatever the origin, so it guards against a missing project
            // even though the button is hidden in that case.
            if (project == null) {
                return;
            }
            // Reloading from disk makes sure a config saved elsewhere since this screen opened
            // decides which dialog is shown.
            project.readFromJSON();   // reload from disk
            if (project.getSurfaceQualityConfig() == null) {
                showSurfaceQualityConfigDialog(null);
            } else {
                // Already configured: offer to view the matrix or edit config
                new AlertDialog.Builder(SettingsActivity.this)
                        .setTitle(R.string.surface_quality)
                        .setItems(new CharSequence[]{
                                getString(R.string.surface_quality_edit_config),
                                getString(R.string.surface_quality_view_matrix)
                        }, (dialog, which) -> {
                            // Index 0 and 1 follow the order of the items array: edit config, then
                            // view matrix.
                            if (which == 0) {
                                showSurfaceQualityConfigDialog(project.getSurfaceQualityConfig());
                            } else {
                                Intent i = new Intent(SettingsActivity.this, SurfaceQualityMatrixActivity.class);
                                // The project travels as a serializable extra, so the matrix
                                // activity works on its own deserialized copy.
                                i.putExtra("sq_project", project);
                                i.putExtra("sq_account_key", accountKey);
                                i.putExtra("sq_user_email", userEmail);
                                startActivity(i);
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, null)
                        .show();
            }
        });

        // The AI switch exists only when DROP is 1 or 4; for other values both the switch and its
        // row are hidden.
        if (BuildConfig.DROP == 1 || BuildConfig.DROP == 4) {
            cbToggleML.setChecked(Util.isAIActive(SettingsActivity.this));
            // A click listener, not a checked-change listener, calls toggleAI only on user taps.
            // The programmatic setChecked calls above and in onActivate do not trigger it.
            cbToggleML.setOnClickListener(v -> Util.toggleAI(SettingsActivity.this));

            // Until verifyAI succeeds, the switch stays disabled and the activation button asks
            // for a key. Once verified, that button is hidden instead.
            if (!Util.verifyAI(SettingsActivity.this)) {
                cbToggleML.setEnabled(false);

                btnActivateAI.setOnClickListener(v -> {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    // These callbacks may run on the worker thread started below, so every UI
                    // update inside them goes through runOnUiThread.
                    Activator.ActivatorCallback ac = new Activator.ActivatorCallback() {

                        @Override
                        public void onValidate() {}

                        @Override
                        public void onActivate() {
                            // A successful activation both reports itself and enables and checks
                            // the switch, so the user can use AI without reopening the screen.
                            runOnUiThread(() -> Util.showPopupMessageDialog(SettingsActivity.this, getString(R.string.ai_activated)));
                            IxvetroLogger.writeLine("CONFIG_CLASS", "AI Activated");
                            runOnUiThread(() -> {
                                cbToggleML.setEnabled(true);
                                cbToggleML.setChecked(true);
                            });
                        }

                        @Override
                        public void onRefuse(String str) {
                            runOnUiThread(() -> Util.showPopupMessageDialog(SettingsActivity.this, str));
                        }
                    };

                    Util.InputDialogListener listener = new Util.InputDialogListener() {
                        @Override
                        public void onPositiveClick(DialogInterface dialog, String input) {
                            Util.displayShortSystemStatusMessage(SettingsActivity.this, getString(R.string.activating_ai), false);
                            // ActivatorQR is initialized and asked to activate on a separate
                            // thread, keeping that work off the main thread. Its outcome comes
                            // back through the callbacks above.
                            new Thread(() -> {
                                try {
                                    ActivatorQR activator = new ActivatorQR(SettingsActivity.this, ac);
                                    activator.initialize();
                                    activator.activateAI(input);
                                } catch (Exception e) {
                                    Util.displayShortSystemStatusMessage(SettingsActivity.this, "Error activating AI", false);
                                    IxvetroLogger.writeLine("CONFIG_CLASS", "Error activating AI");
                                    IxvetroLogger.writeLine("CONFIG_CLASS", e.getMessage());
                                }
                            }).start();
                            // The input dialog closes right away; the result reaches the user
                            // later through onActivate or onRefuse.
                            dialog.dismiss();
                        }

                        @Override
                        public void onNeutralClick() {}

                        @Override
                        public void onNegativeClick() {}
                    };

                    Util.showTextInputDialog(this, listener, getString(R.string.activate), null,
                            getString(R.string.dialog_cancel), getString(R.string.ai_activation), getString(R.string.please_enter_the_activation_key));
                });
            } else {
                btnActivateAI.setVisibility(View.GONE);
                cbToggleML.setEnabled(true);
            }
        } else {
            cbToggleML.setVisibility(View.GONE);
            MLLayout_toggle_ml.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        switch (item.getItemId()) {
            case R.id.license_3rd:

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Static so that other code can query it with any Context. It returns false when the key has
     * never been written.
     */
    public static boolean isSDActivated(Context c) {
        SharedPreferences sharedPreferences = c.getSharedPreferences("drop app preferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("sd status key", false);
    }

    /**
     * Dialog de configuración del Surface Quality: pide rango + filas + columnas,
     * y expone el lookup desde un template. Si {@code existing} no es null, lo usa
     * como base y aplica los cambios sobre él (preservando assignments manuales).
     */
    private void showSurfaceQualityConfigDialog(SurfaceQualityConfig existing) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp into pixels for the current screen; for example, density 2.0 gives 32 px.
        // The bottom is left at 0 because the dialog buttons follow.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, 0);

        EditText etRows = new EditText(this);
        etRows.setHint(getString(R.string.surface_quality_rows));
        // Rows and columns use plain number input; min and max also allow a decimal point. None of
        // the fields sets the signed flag.
        etRows.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(etRows);

        EditText etCols = new EditText(this);
        etCols.setHint(getString(R.string.surface_quality_cols));
        etCols.setInputType(InputType.TYPE_CLASS_NUMBER);
        layout.addView(etCols);

        EditText etMin = new EditText(this);
        etMin.setHint(getString(R.string.surface_quality_range_min));
        etMin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        layout.addView(etMin);

        EditText etMax = new EditText(this);
        etMax.setHint(getString(R.string.surface_quality_range_max));
        etMax.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        layout.addView(etMax);

        Button btnUseTemplate = new Button(this);
        btnUseTemplate.setText(R.string.surface_quality_use_template);
        btnUseTemplate.setOnClickListener(v -> showTemplatePickerForRange(etMin, etMax));
        layout.addView(btnUseTemplate);

        if (existing != null) {
            // String.valueOf on the stored doubles gives text such as "12.5", which
            // parseDecimalInput reads back unchanged when the user accepts without editing.
            etRows.setText(String.valueOf(existing.getRows()));
            etCols.setText(String.valueOf(existing.getCols()));
            etMin.setText(String.valueOf(existing.getRangeMin()));
            etMax.setText(String.valueOf(existing.getRangeMax()));
        }

        AlertDialog dialog = new AlertDialog.Builder(SettingsActivity.this)
                .setTitle(R.string.surface_quality_configure_title)
                .setView(layout)
                .setPositiveButton(R.string.accept, null) // overridden below to validate without auto-dismiss
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
        // getButton returns the button only once the dialog is shown, hence the OnShowListener.
        // Replacing its click listener stops the built-in dismiss, so the dialog stays open when
        // input is rejected.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            int rows, cols;
            double min, max;
            // Any empty or malformed field throws and shows the invalid input toast. For example,
            // "3.5" for rows fails Integer.parseInt, while "2,5" for min is accepted as 2.5.
            try {
                rows = Integer.parseInt(etRows.getText().toString().trim());
                cols = Integer.parseInt(etCols.getText().toString().trim());
                min = parseDecimalInput(etMin.getText().toString());
                max = parseDecimalInput(etMax.getText().toString());
            } catch (Exception ex) {
                Toast.makeText(SettingsActivity.this, R.string.surface_quality_invalid_input, Toast.LENGTH_LONG).show();
                return;
            }
            // Returns 0 when the input is valid, otherwise a string resource id. Android resource
            // ids are never 0, so the test is unambiguous.
            int error = validateSurfaceQualityInput(rows, cols, min, max);
            if (error != 0) {
                Toast.makeText(SettingsActivity.this, error, Toast.LENGTH_LONG).show();
                return;
            }

            SurfaceQualityConfig config;
            if (existing != null) {
                existing.setRows(rows);
                existing.setCols(cols);
                existing.setRangeMin(min);
                existing.setRangeMax(max);
                // Drop manual assignments whose index exceeds the new matrix size
                Iterator<Map.Entry<Integer, Integer>> it = existing.getManualAssignments().entrySet().iterator();
                while (it.hasNext()) {
                    // An entry survives while its key is at most rows*cols. For example, shrinking
                    // from 4x4 to 3x3 gives a limit of 9, so key 9 stays and keys 10 to 16 are
                    // removed.
                    if (it.next().getKey() > rows * cols) {
                        it.remove();
                    }
                }
                // The existing object is edited in place, and it is the same instance the project
                // already holds.
                config = existing;
            } else {
                config = new SurfaceQualityConfig(rows, cols, min, max);
            }

            // Persist + show the configured button
            project.setSurfaceQualityConfig(config);
            // If writing fails, the toast is shown and the dialog stays open. The in-memory
            // project already holds the new config.
            try {
                project.writeJSON();
            } catch (IOException e) {
                Toast.makeText(SettingsActivity.this, R.string.err_write, Toast.LENGTH_LONG).show();
                return;
            }
            btnSurfaceQuality.setVisibility(View.VISIBLE);
            dialog.dismiss();
        }));
        dialog.show();
    }

    /**
     * Picker sencillo que lista los templates del TemplateRepository y, al
     * elegir uno, rellena min/max con su expectedMin/expectedMax.
     */
    private void showTemplatePickerForRange(EditText etMin, EditText etMax) {
        // A new repository is created on each open, so the list reflects the templates currently
        // on storage; an empty list only shows a toast.
        List<Template> templates = templateRepository().getAll();
        if (templates.isEmpty()) {
            Toast.makeText(SettingsActivity.this, R.string.template_no_templates, Toast.LENGTH_LONG).show();
            return;
        }
        CharSequence[] items = new CharSequence[templates.size()];
        for (int i = 0; i < templates.size(); i++) {
            Template t = templates.get(i);
            // The label uses the default locale, so the decimal separator may be a comma. For
            // example, min 10 and max 20.5 show as "10.0 - 20.5" followed by the unit.
            items[i] = String.format(Locale.getDefault(),
                    "%s  (%.1f - %.1f %s)", t.getName(), t.getExpectedMin(), t.getExpectedMax(), t.getUnit());
        }
        new AlertDialog.Builder(SettingsActivity.this)
                .setTitle(R.string.surface_quality_pick_template)
                .setItems(items, (d, which) -> {
                    Template t = templates.get(which);
                    double[] range = surfaceQualityRangeFromTemplate(t);
                    // Fields are filled through formatRangeValue, which always uses a dot, so a
                    // value of 12.345 appears as "12.3".
                    etMin.setText(formatRangeValue(range[0]));
                    etMax.setText(formatRangeValue(range[1]));
                    Toast.makeText(SettingsActivity.this,
                            getString(R.string.surface_quality_template_applied,
                                    t.getName(), range[0], range[1]),
                            Toast.LENGTH_LONG).show();
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    private TemplateRepository templateRepository() {
        // The repository root is the parent of the SD directory, or that directory itself when it
        // has no parent. For example, "/a/b" gives "/a". When getSDDir returns null, a DropAngle
        // folder under external storage is used.
        File sdDir = SDCardHelper.getSDDir(SettingsActivity.this, null);
        File dropAngle = (sdDir != null)
                ? (sdDir.getParentFile() != null ? sdDir.getParentFile() : sdDir)
                : new File(Environment.getExternalStorageDirectory(), "/DropAngle");
        return new TemplateRepository(dropAngle);
    }

    /** Decide el [min, max] que va a recibir el SurfaceQualityConfig a partir de un template. */
    static double[] surfaceQualityRangeFromTemplate(Template template) {
        // Passes the template's expected bounds through unchanged, as element 0 for min and
        // element 1 for max.
        return new double[]{template.getExpectedMin(), template.getExpectedMax()};
    }

    /** Formatea un valor a 1 decimal con punto. */
    static String formatRangeValue(double value) {
        // Locale.US fixes the separator as a dot whatever the device locale; for example, 3.14159
        // becomes "3.1".
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Valida los campos del formulario del Surface Quality. Devuelve 0 si todo OK
     * o el resource id del mensaje de error a mostrar. Función pura, sin Android UI.
     */
    static int validateSurfaceQualityInput(int rows, int cols, double min, double max) {
        // Rows and columns are each limited to 1 through 10, so the matrix has at most 100 cells.
        // The range must be strictly increasing, so min 5 with max 5 is rejected.
        if (rows < 1 || rows > 10) return R.string.surface_quality_invalid_input;
        if (cols < 1 || cols > 10) return R.string.surface_quality_invalid_input;
        if (min >= max) return R.string.surface_quality_invalid_input;
        return 0;
    }

    /** Convierte el texto de un EditText a double aceptando tanto "." como "," como separador decimal. */
    static double parseDecimalInput(String text) {
        // Every comma becomes a dot, so "1,5" gives 1.5, but "1,000.5" becomes "1.000.5", which
        // throws. The dialog caller catches that as invalid input.
        return Double.parseDouble(text.trim().replace(',', '.'));
    }
}
