/*
 * Shows a grid of numbered surface-quality cells, each backed by an optional trial looked up by
 * its 1-based cell number. Binding works out a status for each cell: no data, pass or fail. A pass
 * means the trial's mean angle lies inside the config's inclusive range. The status sets the angle
 * text, icon, tint and accessibility label. Taps send the cell's trial to the click listener.
 * Long-presses re-read the project's trial file and pass every trial, with the same cell map, to
 * the long-press listener.
 */
package com.ixvetro.dropometer.UI.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvetro.dropometer.tilted.R;
import com.ixvetro.libdropometer.model.IndividualProjectDetail;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.model.SurfaceQualityConfig;
import com.ixvetro.libdropometer.model.TrialJSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * RecyclerView adapter for the surface quality matrix grid.
 * Each cell shows the cell number and mean angle, with a green check (pass),
 * a red cross (fail), or no icon (no data). Supports tap and long-press callbacks.
 */
public class SurfaceQualityMatrixAdapter extends RecyclerView.Adapter<SurfaceQualityMatrixAdapter.CellViewHolder> {

    /**
     * Receives the 1-based cell number and that cell's trial, which is null for a cell with no
     * entry in the map.
     */
    public interface OnCellClickListener {
        void onCellClick(int cellIndex, IndividualProjectDetail trial);
    }

    /**
     * Receives the cell number, this adapter's own cell map and every trial read from the
     * project's trial file, or an empty list when that read returns null.
     */
    public interface OnCellLongClickListener {
        void onCellLongClick(int cellIndex, Map<Integer, IndividualProjectDetail> cellMap, List<IndividualProjectDetail> allTrials);
    }

    private final Context context;
    private final int totalCells;
    /**
     * Keyed by 1-based cell number, so position 0 reads key 1; the map is held by reference and
     * handed on unchanged to the long-press listener.
     */
    private final Map<Integer, IndividualProjectDetail> cellMap;
    private final SurfaceQualityConfig config;
    private final Project project;
    private final String accountKey;
    private final String userEmail;
    private final OnCellClickListener clickListener;
    private final OnCellLongClickListener longClickListener;

    public SurfaceQualityMatrixAdapter(Context context, int totalCells, int cols,
                                       Map<Integer, IndividualProjectDetail> cellMap,
                                       SurfaceQualityConfig config, Project project,
                                       String accountKey, String userEmail,
                                       OnCellClickListener clickListener,
                                       OnCellLongClickListener longClickListener) {
        this.context = context;
        this.totalCells = totalCells;
        this.cellMap = cellMap;
        this.config = config;
        this.project = project;
        this.accountKey = accountKey;
        this.userEmail = userEmail;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    /** Return the mean angle for a trial, or -1 if not available. */
    public static double cellMeanAngle(IndividualProjectDetail trial) {
        return trial == null ? -1 : trial.getMeanAngle();
    }

    /**
     * Return the status for a trial based on the surface quality config.
     * 0 = no data, 1 = pass, 2 = fail.
     */
    public static int cellStatusFor(IndividualProjectDetail trial, SurfaceQualityConfig config) {
        // Any negative angle counts as no data, not only the -1 from a null trial; both bounds are
        // inclusive, so with min 10 and max 20 an angle of 20 gives 1 and 20.1 gives 2.
        double angle = cellMeanAngle(trial);
        if (angle < 0) return 0;
        return (angle >= config.getRangeMin() && angle <= config.getRangeMax()) ? 1 : 2;
    }

    @NonNull
    @Override
    public CellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_surface_quality_cell, parent, false);
        return new CellViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CellViewHolder holder, int position) {
        // RecyclerView positions start at 0 but cells are numbered from 1, so position 4 shows and
        // looks up cell 5.
        int cellIndex = position + 1;
        IndividualProjectDetail trial = cellMap.get(cellIndex);

        holder.tvCellNumber.setText(context.getString(R.string.surface_quality_cell, cellIndex));

        int status = cellStatusFor(trial, config);
        if (status == 0) {
            // No data
            holder.tvCellAngle.setText(R.string.surface_quality_no_data);
            // INVISIBLE rather than GONE keeps the icon's space, so no-data cells keep the same
            // layout as scored ones.
            holder.ivCellStatus.setVisibility(View.INVISIBLE);
            holder.ivCellStatus.setContentDescription(context.getString(R.string.surface_quality_no_data));
        } else {
            // One decimal in the device locale, e.g. 12.34 shows as 12.3°, or 12,3° where a comma
            // is the decimal separator.
            holder.tvCellAngle.setText(String.format(Locale.getDefault(), "%.1f°", cellMeanAngle(trial)));
            holder.ivCellStatus.setVisibility(View.VISIBLE);
            if (status == 1) {
                holder.ivCellStatus.setImageResource(R.drawable.check);
                holder.ivCellStatus.setColorFilter(Color.parseColor("#2E7D32"));
                holder.ivCellStatus.setContentDescription(context.getString(R.string.template_result_ok));
            } else {
                holder.ivCellStatus.setImageResource(R.drawable.cancel);
                holder.ivCellStatus.setColorFilter(Color.parseColor("#C62828"));
                holder.ivCellStatus.setContentDescription(context.getString(R.string.template_result_error));
            }
        }

        // Click → callback to parent
        holder.itemView.setOnClickListener(v -> {
            // The trial was captured when this holder was last bound, so a map change without a
            // rebind is not seen here.
            if (clickListener != null) clickListener.onCellClick(cellIndex, trial);
        });

        // Long-press → callback to parent with all trials of the project
        holder.itemView.setOnLongClickListener(v -> {
            if (longClickListener != null) {
                // The trial file is read again on every long-press, so the list reflects the file
                // at press time rather than the map.
                List<IndividualProjectDetail> all = TrialJSON.getTrialArray(new File(project.getTrialFilePath()));
                if (all == null) all = new ArrayList<>();
                longClickListener.onCellLongClick(cellIndex, cellMap, all);
            }
            // Returning true consumes the long-press so no click is delivered after it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from the constructor, not the map size, so the grid keeps its size
        // however many cells have trials.
        return totalCells;
    }

    /**
     * Caches the three child views found once per inflated cell, so rebinding does not search the
     * layout again.
     */
    static class CellViewHolder extends RecyclerView.ViewHolder {
        TextView tvCellNumber;
        TextView tvCellAngle;
        ImageView ivCellStatus;

        CellViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCellNumber = itemView.findViewById(R.id.tvCellNumber);
            tvCellAngle = itemView.findViewById(R.id.tvCellAngle);
            ivCellStatus = itemView.findViewById(R.id.ivCellStatus);
        }
    }
}
