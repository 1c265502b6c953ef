/*
 * Manages named measurement templates kept by a TemplateRepository in a directory derived from the
 * app's SD storage path. The list is loaded in onCreate and reloaded from the repository after
 * each create, edit or delete. Each of those changes also appends a log entry stamped with the
 * user email from the intent. Creating and editing share one dialog whose inputs are checked by
 * validateTemplateValues, and the build's DROP value decides whether the algorithm choice and the
 * 0–180 limits apply. The options menu opens the change log.
 */
package com.ixvetro.dropometer.UI;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

import com.ixvetro.dropometer.BuildConfig;
import com.ixvetro.dropometer.UI.adapters.TemplateListAdapter;
import com.ixvetro.dropometer.Util.SDCardHelper;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.Template;
import com.ixvetro.libdropometer.model.TemplateLogEntry;
import com.ixvetro.libdropometer.model.TemplateRepository;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.Date;
import java.util.List;

public class TemplatesActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private TemplateRepository repository;
    private TemplateListAdapter adapter;
    private ListView templateListView;
    private TextView tvNoTemplates;
    /**
     * Never null or empty after onCreate, because a missing extra is replaced by a fallback
     * string; every log entry is stamped with it.
     */
    private String userEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_templates);

        userEmail = getIntent().getStringExtra("accountslist");
        if (userEmail == null || userEmail.isEmpty()) {
            userEmail = getString(R.string.template_log_unknown_user);
        }

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView tvToolbar = toolbar.findViewById(R.id.tvTitle);
        tvToolbar.setText(R.string.template_manager_title);
        AppCompatImageView imgBack = toolbar.findViewById(R.id.btnBack);
        // The back handler is attached only when the toolbar layout contains the button.
        if (imgBack != null) imgBack.setOnClickListener(v -> onBackPressed());
        setSupportActionBar(toolbar);

        templateListView = findViewById(R.id.templateListView);
        tvNoTemplates = findViewById(R.id.tvNoTemplates);
        FloatingActionButton fabAdd = findViewById(R.id.fabAddTemplate);

        File baseDir = getTemplateBaseDir();
        repository = new TemplateRepository(baseDir);

        List<Template> templates = repository.getAll();
        adapter = new TemplateListAdapter(this, templates);
        templateListView.setAdapter(adapter);
        templateListView.setOnItemClickListener(this);
        templateListView.setOnItemLongClickListener(this);

        // Passing no template and no original name makes the save handler treat the result as a
        // create.
        fabAdd.setOnClickListener(v -> showTemplateDialog(null, null));

        updateEmptyState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_templates, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_template_log) {
            showChangeLog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Template template = adapter.getItem(position);
        // The current name goes in as originalName, so saving calls update keyed on the name the
        // template had when the dialog opened, even if the user edits the name field.
        showTemplateDialog(template, template.getName());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Template template = adapter.getItem(position);
        showDeleteConfirmation(template);
        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }

    private void showTemplateDialog(Template existing, String originalName) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_template_edit, null);

        EditText etName        = dialogView.findViewById(R.id.etTemplateName);
        EditText etExpMin      = dialogView.findViewById(R.id.etExpectedMin);
        EditText etExpMax      = dialogView.findViewById(R.id.etExpectedMax);
        EditText etAccMin      = dialogView.findViewById(R.id.etAcceptableMin);
        EditText etAccMax      = dialogView.findViewById(R.id.etAcceptableMax);
        RadioGroup rgAlgorithm = dialogView.findViewById(R.id.rgAlgorithm);
        LinearLayout layoutAlgorithmSelector = dialogView.findViewById(R.id.layoutAlgorithmSelector);
        Button btnSave         = dialogView.findViewById(R.id.btnTemplateSave);
        Button btnCancel       = dialogView.findViewById(R.id.btnTemplateCancel);
        // DROP values 0 and 4 are treated as non-angle builds. Every other value counts as angle
        // based, which shows the algorithm selector and turns on the 0–180 check.
        boolean isPendant = BuildConfig.DROP == 0;
        boolean isEnergy = BuildConfig.DROP == 4;
        boolean angleBased = !isPendant && !isEnergy;

        layoutAlgorithmSelector.setVisibility(angleBased ? View.VISIBLE : View.GONE);

        // Fields are filled only when editing; for a new template they keep whatever the layout
        // defines.
        if (existing != null) {
            etName.setText(existing.getName());
            etExpMin.setText(String.valueOf(existing.getExpectedMin()));
            etExpMax.setText(String.valueOf(existing.getExpectedMax()));
            etAccMin.setText(String.valueOf(existing.getAcceptableMin()));
            etAccMax.setText(String.valueOf(existing.getAcceptableMax()));
            if (existing.getAlgorithm() == Template.ALGORITHM_POLYNOMIAL) {
                rgAlgorithm.check(R.id.rbPolynomial);
            } else {
                rgAlgorithm.check(R.id.rbYoungLaplace);
            }
        }

        // The dialog gets no builder buttons; its own Save and Cancel buttons are wired below.
        // That way a failed check can return early and leave the dialog open with the typed values
        // intact.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setTitle(existing == null ? getString(R.string.template_create_title)
                        : getString(R.string.template_edit_title))
                .create();

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnSave.setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            // The name is trimmed first, so a name made only of spaces is rejected with an error
            // on the field.
            if (name.isEmpty()) {
                etName.setError(getString(R.string.template_name_required));
                return;
            }

            double expMin, expMax, accMin, accMax;
            // Any empty or non-numeric field throws NumberFormatException, which is reported as a
            // single toast that does not say which field was wrong.
            try {
                expMin = Double.parseDouble(etExpMin.getText().toString());
                expMax = Double.parseDouble(etExpMax.getText().toString());
                accMin = Double.parseDouble(etAccMin.getText().toString());
                accMax = Double.parseDouble(etAccMax.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(this, R.string.template_invalid_ranges, Toast.LENGTH_SHORT).show();
                return;
            }

            // The result is a string resource id, or 0 when everything is valid, so a non-zero
            // value can go straight to the toast.
            int validationError = validateTemplateValues(expMin, expMax, accMin, accMax, angleBased);
            if (validationError != 0) {
                Toast.makeText(this, validationError, Toast.LENGTH_SHORT).show();
                return;
            }

            String unit = getDefaultUnit();
            // If no radio button is checked, the id does not match and the algorithm is Young-Laplace.
            int algorithm = (rgAlgorithm.getCheckedRadioButtonId() == R.id.rbPolynomial)
                    ? Template.ALGORITHM_POLYNOMIAL : Template.ALGORITHM_YOUNG_LAPLACE;
            // Non-angle builds always store Young-Laplace, whatever the hidden selector holds.
            if (!angleBased) algorithm = Template.ALGORITHM_YOUNG_LAPLACE;

            // The unit comes from the build through getDefaultUnit, never from the dialog.
            Template updated = new Template(name, expMin, expMax, accMin, accMax, unit, algorithm);

            String action;
            if (originalName == null) {
                repository.save(updated);
                action = "CREATE";
            } else {
                repository.update(originalName, updated);
                action = "UPDATE";
            }

            // The log records the trimmed name as saved and a timestamp in epoch milliseconds;
            // after a rename only the new name appears.
            TemplateLogEntry entry = new TemplateLogEntry(userEmail, name, action, System.currentTimeMillis());
            repository.appendLog(entry);

            refreshList();
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Returns the string resource id of the first rule that fails, or 0 if all pass. Both ranges
     * must be strictly increasing, the acceptable range must enclose the expected one, and in
     * angle builds all four values must lie within 0 to 180. Example: expected 60–80 with
     * acceptable 50–90 passes, while acceptable 65–90 fails the enclosure rule since 65 is above
     * 60. Expected 170–185 inside 160–190 passes only in non-angle builds.
     */
    static int validateTemplateValues(double expMin, double expMax, double accMin, double accMax,
            boolean angleBased) {
        if (expMin >= expMax || accMin >= accMax) {
            return R.string.template_range_order_error;
        }
        // Equal edges pass, so the acceptable range may coincide with the expected one.
        if (accMin > expMin || accMax < expMax) {
            return R.string.template_acceptable_must_contain_expected;
        }
        if (angleBased && (accMin < 0 || accMax > 180 || expMin < 0 || expMax > 180)) {
            return R.string.template_values_out_of_range;
        }
        return 0;
    }

    private void showDeleteConfirmation(Template template) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.template_delete_title)
                .setMessage(getString(R.string.template_delete_message, template.getName()))
                .setPositiveButton(R.string.accept, (d, w) -> {
                    // The template is deleted by name, then the change is logged and the list
                    // reloaded; cancelling leaves the repository untouched.
                    repository.delete(template.getName());
                    TemplateLogEntry entry = new TemplateLogEntry(
                            userEmail, template.getName(), "DELETE", System.currentTimeMillis());
                    repository.appendLog(entry);
                    refreshList();
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    private void showChangeLog() {
        List<TemplateLogEntry> log = repository.getLog();
        // An empty log gets its own message instead of an empty dialog.
        if (log.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.template_log_title)
                    .setMessage(R.string.template_log_empty)
                    .setPositiveButton(R.string.dialog_close, null)
                    .show();
            return;
        }

        StringBuilder sb = new StringBuilder();
        // Walks the log from its end, so the most recently appended entries come first. Each line
        // shows the local date and time to the minute, the action, the template name and the user
        // email.
        for (int i = log.size() - 1; i >= 0; i--) {
            TemplateLogEntry entry = log.get(i);
            String date = DateFormat.format("yyyy-MM-dd HH:mm",
                    new Date(entry.getTimestamp())).toString();
            sb.append(date)
              .append("  [").append(entry.getAction()).append("]  ")
              .append(entry.getTemplateName())
              .append("  — ").append(entry.getUserEmail())
              .append("\n");
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.template_log_title)
                .setMessage(sb.toString())
                .setPositiveButton(R.string.dialog_close, null)
                .show();
    }

    /**
     * Reloads the full list from the repository instead of patching the adapter, so the screen
     * matches what is stored.
     */
    private void refreshList() {
        adapter.setTemplates(repository.getAll());
        updateEmptyState();
    }

    private void updateEmptyState() {
        // Exactly one of the list and the empty-state text is visible at any time.
        if (adapter.getCount() == 0) {
            templateListView.setVisibility(View.GONE);
            tvNoTemplates.setVisibility(View.VISIBLE);
        } else {
            templateListView.setVisibility(View.VISIBLE);
            tvNoTemplates.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the parent of the SD directory, or the SD directory itself when it has no parent. When
     * the SD directory is null, it falls back to a "DropAngle" folder under the external storage
     * root; the leading slash in the child name still resolves under that root.
     */
    private File getTemplateBaseDir() {
        File dir = SDCardHelper.getSDDir(this, null);
        // Templates live one level above the SD directory
        if (dir != null) {
            return dir.getParentFile() != null ? dir.getParentFile() : dir;
        }
        return new File(Environment.getExternalStorageDirectory(), "/DropAngle");
    }

    private String getDefaultUnit() {
        return defaultUnitFor(BuildConfig.DROP);
    }

    /**
     * Maps a detection method value to the unit stored on new templates: 0 and 4 give "mN/m", and
     * any other value gives "º".
     */
    static String defaultUnitFor(int detectionMethod) {
        if (detectionMethod == 0) {
            return "mN/m";
        }
        if (detectionMethod == 4) {
            return "mN/m";
        }
        return "º";
    }
}
