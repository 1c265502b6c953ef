/*
 * Lets the user tick projects of one account and move their folders into that account's archive
 * subfolder, which takes them out of the project list. The account key from the intent resolves to
 * accountFolder, and loadProjects builds a fresh adapter from it. Taps toggle selectedProjects and
 * the adapter's marks together. archiveSelected renames the folders on a worker thread under a
 * progress HUD, then reloads the list on the UI thread and reports how many moves failed.
 */
package com.ixvetro.dropometer.UI;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixvetro.dropometer.UI.adapters.ArchiveListAdapter;
import com.ixvetro.dropometer.Util.ProjectManager;
import com.ixvetro.dropometer.Util.SDCardHelper;
import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import io.github.rupinderjeet.kprogresshud.KProgressHUD;

import java.io.File;
import java.util.ArrayList;

/**
 * Moves the chosen projects of an account into its archive folder, out of the project list.
 */
public class ArchiveProjectsActivity extends AppCompatActivity {
    private static final String TAG = "ArchiveProjects";

    /**
     * Null when SDCardHelper finds no folder for the account. The list then stays empty, so
     * archiving is never reached.
     */
    private File accountFolder;
    private ListView lvArchiveProjects;
    private ArchiveListAdapter adapter;
    private final ArrayList<Project> selectedProjects = new ArrayList<>();
    /**
     * Shown while archiving. It is set back to null on the UI thread afterwards, and onDestroy
     * hides it if the activity goes first.
     */
    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_projects);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView tvToolbar = toolbar.findViewById(R.id.tvTitle);
        ImageView imgBack = toolbar.findViewById(R.id.btnBack);
        tvToolbar.setText(R.string.archive_title);
        setSupportActionBar(toolbar);
        imgBack.setOnClickListener(v -> onBackPressed());

        String accountKey = getIntent().getStringExtra("account");
        // Without an account there is no folder to list.
        if (accountKey == null) {
            IxvetroLogger.writeLine(TAG, "No account given");
            finish();
            return;
        }
        accountFolder = SDCardHelper.getSDDir(this, accountKey);

        lvArchiveProjects = findViewById(R.id.lvArchiveProjects);
        lvArchiveProjects.setOnItemClickListener((parent, view, position, id) -> {
            Project project = adapter.getItem(position);
            if (selectedProjects.contains(project)) {
                selectedProjects.remove(project);
                adapter.removeSelected(project);
            } else {
                selectedProjects.add(project);
                adapter.addSelected(project);
            }
            adapter.notifyDataSetChanged();
        });

        Button btnArchive = findViewById(R.id.btnArchive);
        btnArchive.setOnClickListener(v -> archiveSelected());

        loadProjects();
    }

    @Override
    protected void onDestroy() {
        Util.hideProgress(hud);
        super.onDestroy();
    }

    private void loadProjects() {
        // The new adapter starts with no marks and the old Project objects are discarded, so the
        // selection is cleared to match.
        selectedProjects.clear();
        ArrayList<Project> projects = accountFolder != null
                ? ProjectManager.getProjects(accountFolder) : new ArrayList<>();
        adapter = new ArchiveListAdapter(this, R.layout.list_row_projects, projects);
        // The list is always in editing state, because selecting projects is its only use.
        adapter.setEditing(true);
        lvArchiveProjects.setAdapter(adapter);
    }

    /**
     * Moves each selected project folder to <account>/archive/<name> on a worker thread.
     */
    private void archiveSelected() {
        if (selectedProjects.isEmpty()) {
            Util.displayShortSystemStatusMessage(this, getString(R.string.archive_none_selected), false);
            return;
        }
        // A copy, so taps made during the run cannot change what the worker iterates over.
        ArrayList<Project> toArchive = new ArrayList<>(selectedProjects);
        hud = Util.showProgress(hud, this, R.string.archive_running);
        new Thread(() -> {
            File archiveDir = new File(accountFolder, "archive");
            int failed = 0;
            for (Project project : toArchive) {
                File source = new File(project.getProjectPath());
                // Each folder keeps its name inside archive, e.g. acct/p1 becomes acct/archive/p1.
                // In the test below, && binds before ||, so a step fails when the archive folder
                // is missing and cannot be made, when the target name is taken, or when the rename
                // fails; short-circuiting means renameTo runs only after both checks pass.
                File target = new File(archiveDir, source.getName());
                // An archived project of the same name is never overwritten.
                if (!archiveDir.isDirectory() && !archiveDir.mkdirs() || target.exists() || !source.renameTo(target)) {
                    IxvetroLogger.writeLine(TAG, "Error archiving " + source.getAbsolutePath());
                    failed++;
                } else {
                    IxvetroLogger.writeLine(TAG, "Archived " + source.getName());
                }
            }
            // Copied into a final local, because the UI lambda cannot capture the counter that
            // changes in the loop.
            final int failures = failed;
            runOnUiThread(() -> {
                Util.hideProgress(hud);
                hud = null;
                // The reload rebuilds the adapter from disk, which drops the moved projects and
                // clears the selection; projects that failed to move stay listed.
                loadProjects();
                if (failures > 0) {
                    Util.showPopupMessageDialog(ArchiveProjectsActivity.this,
                            getString(R.string.archive_failed, failures));
                }
            });
        }).start();
    }
}
