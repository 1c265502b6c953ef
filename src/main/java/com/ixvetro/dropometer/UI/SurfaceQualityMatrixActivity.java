/*
 * Shows a project's surface quality grid, one cell per slot in the project's surface quality
 * config, and fills each cell with a trial read from the project's trial file. The project,
 * account key and user email arrive as intent extras. The project's JSON is reread from disk
 * before the grid is built, and buildCellMapping decides which trial lands in which cell, placing
 * manual assignments before auto-filling the rest. A tap opens the trial in
 * ImageManipulationActivity. A long press lets the user pick another trial for that cell, turns
 * the whole visible layout into manual assignments, saves the project on a background thread and
 * rebuilds the grid.
 */
package com.ixvetro.dropometer.UI;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvetro.dropometer.UI.adapters.SurfaceQualityMatrixAdapter;
import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.SurfaceQualityConfig;
import com.ixvetro.libdropometer.model.TrialJSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SurfaceQualityMatrixActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private SurfaceQualityMatrixAdapter adapter;
    private Project mProject;
    private String accountKey;
    private String userEmail;
    /**
     * Stays null unless onCreate finds a project with a surface quality config; onResume relies on
     * that to skip reloading after the activity finished early.
     */
    private SurfaceQualityConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surface_quality_matrix);

        mProject   = (Project) getIntent().getSerializableExtra("sq_project");
        accountKey = getIntent().getStringExtra("sq_account_key");
        userEmail  = getIntent().getStringExtra("sq_user_email");

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        TextView tvToolbar = toolbar.findViewById(R.id.tvTitle);
        ImageView btnBack = toolbar.findViewById(R.id.btnBack);
        tvToolbar.setText(R.string.surface_quality_matrix_title);
        setSupportActionBar(toolbar);
        btnBack.setOnClickListener(v -> onBackPressed());

        recyclerView = findViewById(R.id.rvSurfaceQualityMatrix);

        // Without a project or a config there is nothing to lay out, so a short toast is shown and
        // the activity closes before setupMatrix or any adapter is built.
        if (mProject == null || mProject.getSurfaceQualityConfig() == null) {
            Toast.makeText(this, R.string.surface_quality, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        config = mProject.getSurfaceQualityConfig();

        setupMatrix();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first launch the grid is read and built a
        // second time; on return from the trial screen it picks up whatever the project file now
        // holds.
        if (config != null) {
            mProject.readFromJSON();   // reload from disk
            config = mProject.getSurfaceQualityConfig();
            if (config == null) return;
            rebuildAdapter();
        }
    }

    private void setupMatrix() {
        // Load fresh project from disk to get latest assignments
        mProject.readFromJSON();
        config = mProject.getSurfaceQualityConfig();
        if (config == null) return;
        rebuildAdapter();
    }

    private void rebuildAdapter() {
        // A null result from the trial file is treated as no trials, which gives a grid of empty
        // cells.
        List<IndividualProjectDetail> trials = TrialJSON.getTrialArray(new File(mProject.getTrialFilePath()));
        if (trials == null) trials = new ArrayList<>();

        Map<Integer, IndividualProjectDetail> cellMap = buildCellMapping(trials, config);
        // The grid never shows more than four columns, while totalCells is taken from the config
        // unchanged, so wider matrices wrap: a config with 6 columns and 12 cells shows as 3 rows
        // of 4.
        int cols = Math.min(config.getCols(), 4);
        int totalCells = config.totalCells();

        adapter = new SurfaceQualityMatrixAdapter(this, totalCells, cols, cellMap, config, mProject,
                accountKey, userEmail,
                this::onCellClick,
                this::onCellLongClick);

        recyclerView.setLayoutManager(new GridLayoutManager(this, cols));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds the cell→trial mapping using manual overrides first, then auto-fills
     * remaining cells with the newest unused trials (capped to the number of free cells).
     */
    public static Map<Integer, IndividualProjectDetail> buildCellMapping(
            List<IndividualProjectDetail> trials, SurfaceQualityConfig config) {

        int total = config.totalCells();
        Map<Integer, IndividualProjectDetail> result = new HashMap<>();
        Map<Integer, Integer> manual = config.getManualAssignments();

        // Sort all trials by trialNumber ascending (older = lower number = first)
        List<IndividualProjectDetail> sorted = new ArrayList<>(trials);
        Collections.sort(sorted, (a, b) -> Integer.compare(a.getmTrialNumber(), b.getmTrialNumber()));

        // Build lookup by trialNumber for manual overrides
        Map<Integer, IndividualProjectDetail> byTrialNumber = new HashMap<>();
        for (IndividualProjectDetail t : sorted) {
            // If two trials share a trial number, the one later in sorted order wins this lookup.
            byTrialNumber.put(t.getmTrialNumber(), t);
        }

        // Apply valid manual overrides first
        for (Map.Entry<Integer, Integer> entry : manual.entrySet()) {
            int cell = entry.getKey();
            int trialNum = entry.getValue();
            // Manual entries that point outside 1..total, or at trial numbers no longer in the
            // file, are skipped here but left in the config.
            if (cell >= 1 && cell <= total && byTrialNumber.containsKey(trialNum)) {
                result.put(cell, byTrialNumber.get(trialNum));
            }
        }

        // Determine which trial numbers are already placed
        Set<Integer> usedTrialNumbers = new HashSet<>();
        // A trial pinned manually to two cells is counted once, and it is never auto-filled into a
        // third.
        for (IndividualProjectDetail t : result.values()) {
            usedTrialNumbers.add(t.getmTrialNumber());
        }

        // Collect unused trials, still in ascending trial number order
        List<IndividualProjectDetail> remaining = new ArrayList<>();
        for (IndividualProjectDetail t : sorted) {
            if (!usedTrialNumbers.contains(t.getmTrialNumber())) {
                remaining.add(t);
            }
        }
        // remaining is currently ascending; we want to use the LAST `totalCells - result.size()` entries
        // (i.e. newest = highest trialNumber)
        int freeCells = total - result.size();
        if (remaining.size() > freeCells) {
            // Worked example: 4 cells, trials 1 to 6, manual {2→3}. Then remaining is [1,2,4,5,6]
            // and freeCells is 3, so [4,5,6] is kept; cells 1, 3 and 4 get trials 4, 5 and 6, and
            // trials 1 and 2 stay off the grid.
            remaining = remaining.subList(remaining.size() - freeCells, remaining.size());
        }

        int ri = 0;
        // Free cells are filled in ascending order with the kept trials in ascending order,
        // skipping manual cells. When trials run out the loop stops, and the later cells are
        // simply absent from the map.
        for (int cell = 1; cell <= total && ri < remaining.size(); cell++) {
            if (!result.containsKey(cell)) {
                result.put(cell, remaining.get(ri++));
            }
        }

        return result;
    }

    private void onCellClick(int cellIndex, IndividualProjectDetail trial) {
        // Empty cells carry no trial, so tapping one does nothing.
        if (trial == null) return;
        Intent intent = new Intent(this, ImageManipulationActivity.class);
        // The image path travels under the "/DropAngle/" key, alongside the project, the trial and
        // both account values.
        intent.putExtra("/DropAngle/",   trial.getmImagePath());
        intent.putExtra("project",       mProject);
        intent.putExtra("trial",         trial);
        intent.putExtra("accountslist",  userEmail);
        intent.putExtra("account",       accountKey);
        startActivity(intent);
    }

    private void onCellLongClick(int cellIndex, Map<Integer, IndividualProjectDetail> currentCellMap, List<IndividualProjectDetail> allTrials) {
        // Build display labels sorted by trialNumber ascending
        List<IndividualProjectDetail> sortedTrials = new ArrayList<>(allTrials);
        Collections.sort(sortedTrials, (a, b) -> Integer.compare(a.getmTrialNumber(), b.getmTrialNumber()));

        // Each label shows the trial number and its mean angle to one decimal in the device
        // locale, and a negative mean is shown as a dash. Dialog positions equal sortedTrials
        // indexes, which the click handler uses to find the chosen trial.
        CharSequence[] items = new CharSequence[sortedTrials.size()];
        for (int i = 0; i < sortedTrials.size(); i++) {
            IndividualProjectDetail t = sortedTrials.get(i);
            double mean = t.getMeanAngle();
            String angleStr = mean < 0 ? "—" : String.format(Locale.getDefault(), "%.1f°", mean);
            items[i] = "#" + t.getmTrialNumber() + "  " + angleStr;
        }

        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.surface_quality_reassign_title, cellIndex))
            .setItems(items, (dialog, which) -> {
                IndividualProjectDetail chosen = sortedTrials.get(which);

                // Swap: find which cell currently holds the chosen trial,
                // and put the trial that was in the target cell into that previous cell.
                config.getManualAssignments().clear(); // clear existing to rebuild cleanly

                // Re-apply all current auto-filled assignments as manual so they don't shift
                for (Map.Entry<Integer, IndividualProjectDetail> entry : currentCellMap.entrySet()) {
                    // Copying currentCellMap after the clear pins every visible cell, manual or
                    // auto-filled. With every cell pinned, later rebuilds leave no free cells, so
                    // newer trials do not push these ones around.
                    config.setManualAssignment(entry.getKey(), entry.getValue().getmTrialNumber());
                }

                // Find the cell currently holding the chosen trial
                Integer previousCellOfChosen = null;
                for (Map.Entry<Integer, IndividualProjectDetail> entry : currentCellMap.entrySet()) {
                    if (entry.getValue().getmTrialNumber() == chosen.getmTrialNumber()) {
                        previousCellOfChosen = entry.getKey();
                        break;
                    }
                }

                // What was in the target cell before the swap
                IndividualProjectDetail prevTrialInTargetCell = currentCellMap.get(cellIndex);

                // Perform the swap
                config.setManualAssignment(cellIndex, chosen.getmTrialNumber());
                // Worked example: map {1→t4, 2→t3, 3→t5}, choose t5 for cell 1. The previous cell
                // is 3, so cell 1 gets 5 and cell 3 gets 4. If cell 1 had been empty, cell 3's
                // entry is removed and auto-filled on rebuild. If the chosen trial was not on the
                // grid, only cell 1 changes and its old trial is no longer pinned.
                if (previousCellOfChosen != null && previousCellOfChosen != cellIndex) {
                    if (prevTrialInTargetCell != null) {
                        config.setManualAssignment(previousCellOfChosen, prevTrialInTargetCell.getmTrialNumber());
                    } else {
                        config.removeManualAssignment(previousCellOfChosen);
                    }
                }

                mProject.setSurfaceQualityConfig(config);
                // The JSON write runs off the UI thread, and its failure toast is posted back
                // through runOnUiThread. rebuildAdapter does not wait for the write; it uses the
                // in-memory config that was updated above.
                new Thread(() -> {
                    try {
                        mProject.writeJSON();
                    } catch (IOException e) {
                        runOnUiThread(() -> Toast.makeText(SurfaceQualityMatrixActivity.this, R.string.err_write, Toast.LENGTH_LONG).show());
                    }
                }).start();
                rebuildAdapter();
            })
            .setNegativeButton(R.string.dialog_cancel, null)
            .show();
    }
}
