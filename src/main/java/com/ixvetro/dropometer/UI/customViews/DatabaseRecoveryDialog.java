/*
 * Runs a recovery pass for a project inside a dialog. On creation it wires the buttons and starts
 * a background scan. The scan reads the project's trial file and its image folder. It offers
 * recovery only when there are more images than trials. A second background thread then calls
 * Util.recoverImages and posts the recovered count back to the UI. The work runs off the main
 * thread. All view changes are posted through runOnUiThread.
 */
package com.ixvetro.dropometer.UI.customViews;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvetro.dropometer.Util.Util;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.TrialJSON;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class DatabaseRecoveryDialog extends Dialog {

    /**
     * Null until the scan thread assigns it; the recover handler checks it before doing anything.
     */
    private List<IndividualProjectDetail> trials = null;
    private Pair<List<String>, List<String>> images = null;

    private Project project;
    private Activity activity;

    private Button cancelButton, recoverButton;
    private TextView descriptionTextView, trialsFoundTextView;
    private ProgressBar progressBar;

    public DatabaseRecoveryDialog(Activity activity, Project project) {
        super(activity);
        this.activity = activity;
        this.project = project;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recovery_dialog);

        recoverButton = findViewById(R.id.btnRecover);
        recoverButton.setOnClickListener((v) -> {
            descriptionTextView.setText(R.string.recovering_images);
            progressBar.setVisibility(View.VISIBLE);
            recoverButton.setVisibility(View.GONE);
            // If trials or images are still null, this thread ends without posting anything, so
            // the progress bar stays visible and the button stays hidden.
            new Thread(() -> {
                if (trials != null && images != null) {
                    int recovered = Util.recoverImages(project, getContext(), trials, images);
                    activity.runOnUiThread(() -> {
                        trialsFoundTextView.setText(String.format(Locale.getDefault(), "%s%d", activity.getString(R.string.recovered_images), recovered));
                        progressBar.setVisibility(View.GONE);
                        cancelButton.setText(activity.getString(R.string.accept));
                    });
                }

            }).start();
        });

        cancelButton = findViewById(R.id.btnCancelRecover);
        cancelButton.setOnClickListener((v) -> dismiss());

        descriptionTextView = findViewById(R.id.txtDescription);
        trialsFoundTextView = findViewById(R.id.txtTrialsFound);

        progressBar = findViewById(R.id.progressBar2);
        progressBar.setIndeterminate(true);

        // The scan starts only after every view is looked up, because its posted callback touches
        // the buttons, progress bar and text views.
        new Thread(this::scan).start();
    }

    private void scan() {
        trials = TrialJSON.getTrialArray(new File(project.getTrialFilePath()));
        images = Util.scanFolder(project.getProjectPath());
        activity.runOnUiThread(() -> {
            cancelButton.setVisibility(View.VISIBLE);
            // Compares the first list from scanFolder with the trial count: with 10 images and 7
            // trials it shows 3 lost trials and the recover button, while equal or fewer images
            // report the database as complete.
            if (trials.size() < images.first.size()) {
                recoverButton.setVisibility(View.VISIBLE);
                trialsFoundTextView.setVisibility(View.VISIBLE);
                trialsFoundTextView.setText(String.format(Locale.getDefault(), "%s%d", activity.getString(R.string.lost_trials_found), (images.first.size() - trials.size())));
            } else {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {
                }
                descriptionTextView.setText("The database is already complete. The scan did not find any missing images.");
                cancelButton.setText(activity.getString(R.string.accept));
            }
            progressBar.setVisibility(View.GONE);
        });
    }
}
