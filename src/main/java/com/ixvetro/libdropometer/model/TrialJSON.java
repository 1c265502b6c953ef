/*
 * Keeps a project's trials in a JSON array file and turns them into CSV and text exports. Every
 * change loads the whole array through getTrialArray, edits the list in memory and rewrites the
 * entire file through write. fromJSON and toJSON map each trial's fields, storing image paths
 * inside the trial file's folder as relative paths and resolving them back. The public methods are
 * synchronized on the class, which also guards the shared pending list that addPendingTrial fills
 * and writePendingTrial empties. Exports sort a copy by trial number and show unmeasured
 * (negative) values as blanks or dashes.
 */
package com.ixvetro.libdropometer.model;

import android.content.Context;

import com.ixvetro.libdropometer.service.IxvetroLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Reads and writes a project's trial file (a JSON array of trials) and exports the trials as CSV
 * and as text.
 */
public class TrialJSON {

    private static final String TAG = "TrialJSON";

    // Trials waiting to be appended to a trial file by writePendingTrial
    private static final ArrayList<IndividualProjectDetail> pendingTrials = new ArrayList<>();

    /**
     * Writes an empty trial file.
     * @param file Trial file
     */
    public static synchronized void newTrialArray(File file) {
        // Any existing file is overwritten with an empty array.
        write(file, new ArrayList<>());
    }

    /**
     * Reads the trials of a trial file; relative image paths are resolved against its folder.
     * @param file Trial file
     * @return The trials, an empty list when the file is missing or unreadable
     */
    public static synchronized ArrayList<IndividualProjectDetail> getTrialArray(File file) {
        ArrayList<IndividualProjectDetail> trials = new ArrayList<>();
        // A missing file is normal for a new project and gives an empty list without a log entry.
        if (file == null || !file.isFile()) {
            return trials;
        }
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            File dir = file.getAbsoluteFile().getParentFile();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                // Array entries that are not objects are skipped rather than treated as errors.
                if (obj != null) {
                    trials.add(fromJSON(obj, dir));
                }
            }
        } catch (IOException | JSONException e) {
            IxvetroLogger.writeLine(TAG, "Error reading " + file + ": " + e.getMessage());
            // Cleared so a half-parsed file gives an empty list, the same as a missing one.
            trials.clear();
        }
        return trials;
    }

    /**
     * Keeps a trial until the next writePendingTrial.
     * @param trial Trial to add
     */
    public static synchronized void addPendingTrial(IndividualProjectDetail trial) {
        pendingTrials.add(trial);
    }

    /**
     * Appends the pending trials to a trial file, then forgets them.
     * @param path Trial file
     */
    public static synchronized void writePendingTrial(String path) {
        File file = new File(path);
        // Existing trials are read first so the pending ones are appended after them.
        ArrayList<IndividualProjectDetail> trials = getTrialArray(file);
        trials.addAll(pendingTrials);
        // The queue is emptied here whatever write does, so each queued trial goes to exactly one
        // call.
        pendingTrials.clear();
        write(file, trials);
    }

    /**
     * Saves one trial: replaces the trial with the same number, or appends it.
     * @param trialFile Trial file
     * @param trial Trial to save
     */
    public static synchronized void updateTrial(File trialFile, IndividualProjectDetail trial) {
        ArrayList<IndividualProjectDetail> trials = getTrialArray(trialFile);
        // indexOf relies on IndividualProjectDetail.equals to find the stored trial to replace.
        int index = trials.indexOf(trial);
        if (index >= 0) {
            trials.set(index, trial);
        } else {
            trials.add(trial);
        }
        write(trialFile, trials);
    }

    /**
     * Writes all trials of a project as CSV.
     * @return Path of the CSV file
     */
    public static String convertToCSV(Project project, Context context) {
        return convertSelectedToCSV(project, getTrialArray(new File(project.getTrialFilePath())), context);
    }

    /**
     * Writes the given trials as CSV in the app's external files folder (the cache folder when
     * there is none), where the FileProvider can hand it out.
     * @return Path of the CSV file
     */
    public static String convertSelectedToCSV(Project project, List<IndividualProjectDetail> trials, Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable; the cache folder
        // keeps the export working.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // Named after the project, so a later export of the same project overwrites this file.
        File csv = new File(dir, project.getProjectName() + ".csv");
        StringBuilder sb = new StringBuilder("Trial,Date,Left angle,Right angle,Mean angle,Volume,Area,Surface tension,Energy,Image\n");
        for (IndividualProjectDetail t : sorted(trials)) {
            // Measures go through value, so -1 gives an empty cell and 3.14159 gives 3.14; the
            // date and image path are quoted because they may contain commas.
            sb.append(t.getmTrialNumber()).append(',')
                    .append(quote(t.getmTrialDate())).append(',')
                    .append(value(t.getAngleL())).append(',')
                    .append(value(t.getAngleR())).append(',')
                    .append(value(t.getMeanAngle())).append(',')
                    .append(value(t.getVolume())).append(',')
                    .append(value(t.getArea())).append(',')
                    .append(value(t.getmSurfaceTension())).append(',')
                    .append(value(t.getEnergy())).append(',')
                    .append(quote(t.getmImagePath())).append('\n');
        }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(csv), StandardCharsets.UTF_8)) {
            w.write(sb.toString());
        } catch (IOException e) {
            IxvetroLogger.writeLine(TAG, "Error writing " + csv + ": " + e.getMessage());
        }
        return csv.getAbsolutePath();
    }

    /**
     * Text of all trials of a project, for the mail body.
     */
    public static String convertToString(Project project, Context context) {
        return convertSelectedToString(project, getTrialArray(new File(project.getTrialFilePath())), context);
    }

    /**
     * Text of the given trials: the project name, then one line per trial.
     */
    public static String convertSelectedToString(Project project, List<IndividualProjectDetail> trials, Context context) {
        StringBuilder sb = new StringBuilder("Project: ").append(project.getProjectName()).append('\n');
        for (IndividualProjectDetail t : sorted(trials)) {
            // Locale.US keeps a dot as the decimal mark; text gives "-" for unmeasured angles.
            sb.append(String.format(Locale.US, "Trial %d (%s): left %s, right %s, mean %s\n",
                    t.getmTrialNumber(), t.getmTrialDate(),
                    text(t.getAngleL()), text(t.getAngleR()), text(t.getMeanAngle())));
        }
        return sb.toString();
    }

    private static IndividualProjectDetail fromJSON(JSONObject obj, File dir) {
        IndividualProjectDetail t = new IndividualProjectDetail();
        // Missing keys fall back to 0 for number, tension, pitch, roll and serie, to -1 (not
        // measured) for angles, volume, area, energy, surface angle and contact points, and to ""
        // for text.
        t.setmTrialNumber(obj.optInt("trialNumber", 0));
        t.setmTrialDate(obj.optString("trialDate", ""));
        t.setmImagePath(resolve(obj.optString("imagePath", ""), dir));
        t.setmImageThumbnail(resolve(obj.optString("imageThumbnail", ""), dir));
        t.setmSurfaceTension(obj.optDouble("surfaceTension", 0));
        t.setmDevicePitch(obj.optDouble("devicePitch", 0));
        // deviceRoll is a float in the model, so the stored double is narrowed.
        t.setmDeviceRoll((float) obj.optDouble("deviceRoll", 0));
        t.setAngleL(obj.optDouble("angleL", -1));
        t.setAngleR(obj.optDouble("angleR", -1));
        t.setVolume(obj.optDouble("volume", -1));
        t.setArea(obj.optDouble("area", -1));
        t.setSerie(obj.optInt("serie", 0));
        t.setEnergy(obj.optDouble("energy", -1));
        t.setSurfaceAngle(obj.optDouble("surfaceAngle", -1));
        t.setLeftContactPointX(obj.optInt("leftContactPointX", -1));
        t.setLeftContactPointY(obj.optInt("leftContactPointY", -1));
        t.setRightContactPointX(obj.optInt("rightContactPointX", -1));
        t.setRightContactPointY(obj.optInt("rightContactPointY", -1));
        return t;
    }

    private static JSONObject toJSON(IndividualProjectDetail t, File dir) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("trialNumber", t.getmTrialNumber());
        obj.put("trialDate", t.getmTrialDate());
        obj.put("imagePath", relativize(t.getmImagePath(), dir));
        obj.put("imageThumbnail", relativize(t.getmImageThumbnail(), dir));
        // number turns NaN and infinities into -1 because JSONObject.put rejects non-finite
        // doubles with JSONException.
        obj.put("surfaceTension", number(t.getmSurfaceTension()));
        obj.put("devicePitch", number(t.getmDevicePitch()));
        obj.put("deviceRoll", number(t.getmDeviceRoll()));
        obj.put("angleL", number(t.getAngleL()));
        obj.put("angleR", number(t.getAngleR()));
        obj.put("volume", number(t.getVolume()));
        obj.put("area", number(t.getArea()));
        obj.put("serie", t.getSerie());
        obj.put("energy", number(t.getEnergy()));
        obj.put("surfaceAngle", number(t.getSurfaceAngle()));
        obj.put("leftContactPointX", t.getLeftContactPointX());
        obj.put("leftContactPointY", t.getLeftContactPointY());
        obj.put("rightContactPointX", t.getRightContactPointX());
        obj.put("rightContactPointY", t.getRightContactPointY());
        return obj;
    }

    /**
     * The trial file's folder must already exist; otherwise the error is only logged.
     */
    private static void write(File file, List<IndividualProjectDetail> trials) {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // The same folder getTrialArray resolves against, so relative image paths round-trip.
            File dir = file.getAbsoluteFile().getParentFile();
            JSONArray array = new JSONArray();
            for (IndividualProjectDetail t : trials) {
                array.put(toJSON(t, dir));
            }
            w.write(array.toString());
        } catch (IOException | JSONException e) {
            IxvetroLogger.writeLine(TAG, "Error writing " + file + ": " + e.getMessage());
        }
    }

    // A relative path is taken from the trial file's folder
    private static String resolve(String path, File dir) {
        // Empty and absolute paths are kept as they are; "img/1.jpg" from /data/P1/trials.json
        // becomes "/data/P1/img/1.jpg".
        if (path.isEmpty() || new File(path).isAbsolute() || dir == null) {
            return path;
        }
        return new File(dir, path).getAbsolutePath();
    }

    // A path inside the trial file's folder is stored relative to it, so the project folder can move
    private static String relativize(String path, File dir) {
        // The separator is appended so that "/data/P10/x.jpg" is not cut when the folder is
        // /data/P1, while "/data/P1/img/1.jpg" is stored as "img/1.jpg".
        String prefix = dir == null ? null : dir.getAbsolutePath() + File.separator;
        // A null path stays null, and toJSON's put then leaves the key out, which fromJSON reads
        // back as "".
        return path != null && prefix != null && path.startsWith(prefix) ? path.substring(prefix.length()) : path;
    }

    // JSON has no NaN or infinity: those are stored as -1 (not measured)
    private static double number(double d) {
        return Double.isNaN(d) || Double.isInfinite(d) ? -1 : d;
    }

    // CSV cell of a measure; empty when not measured (negative)
    private static String value(double d) {
        // NaN fails the d < 0 test, so it is checked on its own; -1 gives "" and 3.14159 gives
        // "3.14".
        return d < 0 || Double.isNaN(d) ? "" : String.format(Locale.US, "%.2f", d);
    }

    // Text of a measure; "-" when not measured (negative)
    private static String text(double d) {
        // Same rule as value, with "-" for the mail text.
        return d < 0 || Double.isNaN(d) ? "-" : String.format(Locale.US, "%.2f", d);
    }

    // Quoted CSV cell
    private static String quote(String s) {
        // Inner quotes are doubled as CSV requires: a"b becomes "a""b".
        return '"' + (s == null ? "" : s.replace("\"", "\"\"")) + '"';
    }

    // Copy of the trials by trial number
    private static List<IndividualProjectDetail> sorted(List<IndividualProjectDetail> trials) {
        ArrayList<IndividualProjectDetail> copy = new ArrayList<>(trials);
        // Sorting a copy leaves the caller's list in its own order.
        Collections.sort(copy, new IndividualProjectDetail.IPDComparator());
        return copy;
    }
}
