package com.ixvetro.dropometer.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Finds the projects of an account folder and lets the user pick one.
 */
public class ProjectManager {
    private static final String TAG = "ProjectManager";

    /**
     * The projects of an account: every sub-folder d holding d/<d.name>.config, newest first.
     * @param accountFolder the account folder
     * @return the projects, empty when the folder is missing or has none
     */
    public static ArrayList<Project> getProjects(File accountFolder) {
        ArrayList<Project> projects = new ArrayList<>();
        File[] folders = accountFolder == null ? null : accountFolder.listFiles();
        if (folders == null) return projects;
        for (File folder : folders) {
            if (folder.isDirectory() && new File(folder, folder.getName() + Project.CONFIG).isFile()) {
                Project p = new Project();
                load(p, folder);
                projects.add(p);
            }
        }
        Collections.sort(projects);
        return projects;
    }

    /**
     * Reads the project stored in the folder into p. The path is set to the folder's current one
     * (folders move on archive and backup restore) and a relative trial file is resolved
     * against the folder.
     */
    private static void load(Project p, File folder) {
        p.setProjectPath(folder.getAbsolutePath());
        p.setProjectName(folder.getName());
        p.readFromJSON();
        p.setProjectPath(folder.getAbsolutePath());
        String trial = p.getTrialFilePath();
        if (trial != null && !trial.isEmpty()) {
            File trialFile = new File(trial);
            if (!trialFile.isAbsolute()) {
                trialFile = new File(folder, trial);
            } else if (!trialFile.exists() && new File(folder, trialFile.getName()).exists()) {
                // Written before the folder was moved.
                trialFile = new File(folder, trialFile.getName());
            }
            p.setTrialFilePath(trialFile.getAbsolutePath());
        }
        // Project.compareTo cannot parse a null date; an empty one sorts as undated.
        if (p.getCreatedDate() == null) {
            p.setCreatedDate("");
        }
    }

    /**
     * Shows, in the given dialog, the projects under the activity's "path" extra. Choosing one
     * reads it into project and dismisses the dialog (its dismiss listener then uses project).
     * @param v the focused view, whose soft keyboard is hidden (may be null)
     * @param project the project to fill
     * @param activity the calling activity
     * @param dialog a created, not yet shown dialog
     */
    public static void createFileChooser(View v, Project project, Activity activity, AlertDialog dialog) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        String path = activity.getIntent().getStringExtra("path");
        final ArrayList<Project> projects = path == null ? new ArrayList<>() : getProjects(new File(path));
        IxvetroLogger.writeLine(TAG, "Projects to choose from: " + projects.size());

        if (projects.isEmpty()) {
            dialog.setMessage("No projects found");
        } else {
            ArrayList<String> labels = new ArrayList<>();
            for (Project p : projects) {
                labels.add(p.getProjectName() + "\n" + p.getCreatedDate());
            }
            ListView list = new ListView(activity);
            list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, labels));
            list.setOnItemClickListener((parent, view, position, id) -> {
                load(project, new File(projects.get(position).getProjectPath()));
                IxvetroLogger.writeLine(TAG, "Loaded project " + project.getProjectName());
                dialog.dismiss();
            });
            dialog.setView(list);
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.dialog_cancel),
                (d, which) -> d.dismiss());
        dialog.show();
    }
}
