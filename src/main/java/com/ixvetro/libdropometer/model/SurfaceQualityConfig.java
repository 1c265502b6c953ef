/*
 * Describes a rows x cols grid, a numeric range (rangeMin to rangeMax) and a map from cell index
 * to trial number for cells assigned by hand. toJSON and fromJSON write and read the same five
 * keys, so a config survives a round trip; the assignments come back as an empty map when their
 * key is absent.
 */
package com.ixvetro.libdropometer.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SurfaceQualityConfig implements Serializable {
    private int rows;
    private int cols;
    private double rangeMin;
    private double rangeMax;
    /**
     * Each cell holds at most one trial, but one trial may be assigned to several cells.
     */
    private Map<Integer, Integer> manualAssignments;

    private static final String KEY_ROWS = "rows";
    private static final String KEY_COLS = "cols";
    private static final String KEY_RANGE_MIN = "range_min";
    private static final String KEY_RANGE_MAX = "range_max";
    private static final String KEY_MANUAL_ASSIGNMENTS = "manual_assignments";

    public SurfaceQualityConfig(int rows, int cols, double rangeMin, double rangeMax) {
        this.rows = rows;
        this.cols = cols;
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
        this.manualAssignments = new HashMap<>();
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getCols() {
        return cols;
    }

    public void setCols(int cols) {
        this.cols = cols;
    }

    public double getRangeMin() {
        return rangeMin;
    }

    public void setRangeMin(double rangeMin) {
        this.rangeMin = rangeMin;
    }

    public double getRangeMax() {
        return rangeMax;
    }

    public void setRangeMax(double rangeMax) {
        this.rangeMax = rangeMax;
    }

    public Map<Integer, Integer> getManualAssignments() {
        // Returns the live map, not a copy.
        return manualAssignments;
    }

    public void setManualAssignment(int cellIndex, int trialNumber) {
        // Replaces any trial already assigned to that cell.
        manualAssignments.put(cellIndex, trialNumber);
    }

    public void removeManualAssignment(int cellIndex) {
        manualAssignments.remove(cellIndex);
    }

    public void removeManualAssignmentByTrial(int trialNumber) {
        // Removal goes through iterator.remove, which avoids a ConcurrentModificationException
        // while the map is being walked, and every cell holding the trial is cleared.
        for (Iterator<Map.Entry<Integer, Integer>> it = manualAssignments.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Integer> entry = it.next();
            // getValue() is unboxed to int here, so the check compares numbers rather than Integer
            // objects.
            if (entry.getValue() == trialNumber) {
                it.remove();
            }
        }
    }

    public int totalCells() {
        // For example, 3 rows and 4 columns give 12 cells.
        return rows * cols;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_ROWS, rows);
        json.put(KEY_COLS, cols);
        json.put(KEY_RANGE_MIN, rangeMin);
        json.put(KEY_RANGE_MAX, rangeMax);

        JSONObject manual = new JSONObject();
        for (Map.Entry<Integer, Integer> entry : manualAssignments.entrySet()) {
            // JSON object keys must be strings, so cell 5 holding trial 12 is written as "5": 12.
            manual.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        json.put(KEY_MANUAL_ASSIGNMENTS, manual);

        return json;
    }

    public static SurfaceQualityConfig fromJSON(JSONObject json) throws JSONException {
        // The four grid and range keys are required; getInt and getDouble throw JSONException when
        // one is missing.
        int rows = json.getInt(KEY_ROWS);
        int cols = json.getInt(KEY_COLS);
        double rangeMin = json.getDouble(KEY_RANGE_MIN);
        double rangeMax = json.getDouble(KEY_RANGE_MAX);

        SurfaceQualityConfig config = new SurfaceQualityConfig(rows, cols, rangeMin, rangeMax);

        // Older or hand-written JSON without assignments gives an empty map from the constructor.
        if (json.has(KEY_MANUAL_ASSIGNMENTS)) {
            JSONObject manual = json.getJSONObject(KEY_MANUAL_ASSIGNMENTS);
            Iterator<String> keys = manual.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key that is not numeric throws NumberFormatException, not JSONException.
                int cellIndex = Integer.parseInt(key);
                int trialNumber = manual.getInt(key);
                config.manualAssignments.put(cellIndex, trialNumber);
            }
        }

        return config;
    }
}
