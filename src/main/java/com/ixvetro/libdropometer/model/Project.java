/*
 * Holds one measurement project's settings and results, and stores them as a JSON object in a file
 * named after the project inside the project folder. Constructors seed defaults, readFromJSON
 * loads the file or a JSON string into the fields, setters change them, and writeJSON rewrites the
 * whole file from the current fields. Which keys are read and written depends on the build
 * constant BuildConfig.DROP, and the reader and writer branch on the same DROP values. Projects
 * sort newest first by creation date, and a per-trial angle list is kept in memory only.
 */
package com.ixvetro.libdropometer.model;

import androidx.annotation.NonNull;

import com.ixvetro.libdropometer.BuildConfig;
import com.ixvetro.libdropometer.service.IxvetroLogger;
import com.ixvetro.libdropometer.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class will handle the project meta data
 **/
public class Project implements Serializable, Comparable<Project> {
    /**
     * Tag passed to the logger when parsing the config JSON fails.
     */
    public static final String TAG = "ProjectClass";
    /**
     * Angles indexed by trial number, filled by addAngleForTrialNumber; neither writeJSON nor
     * readFromJSON touches them, so they are empty again after a project is reloaded. The 200 is
     * only an initial capacity; the list grows past it.
     */
    private final ArrayList<Double> anglesArray = new ArrayList<>(200);
    /**
     * JSON key for tiltedAngle, used only when DROP is 3, in place of the calibrator, conversion
     * and pixel size keys.
     */
    private static final String TILTED_ANGLE = "tilted_angle";
    private String mProjectName = "";
    private String mProjectPath = "";
    private String mCreatedDate = "";
    private String mModifiedDate = "";
    private double mDifferential = 0.0;
    private double mImageCalibrator = 0.0;
    private double mGravity = 0.0;
    /**
     * Trial counter; starts at 0, is loaded from TRIAL_NUM, is raised only by
     * incrementNumberOfPictures, and is the upper bound checked by getAngleByTrialNumber.
     */
    private int mNumberOfPictures;
    /**
     * -1 marks a line not yet set; the single-line constructor copies one value into all three.
     */
    private int line = -1;
    private int lineR = -1;
    private int lineL = -1;
    private boolean isSmartContactPoint = true;
    private int initialR;
    private int initialL;
    /**
     * All four at -1 is what needsCalibration reports as not calibrated; readFromJSON overwrites
     * them from TOP, BOTTOM, LEFT and RIGHT.
     */
    private int bottom = -1, top = -1, left = -1, right = -1;
    private double conversionHeight;
    private double conversionWidth;
    private double pixelSize = -1;
    /**
     * Builds with DROP 0 start this at -5 and neither read nor write the POLYNOMIAL key, so there
     * it keeps whatever the constructor or a setter gave it.
     */
    private int polynomial = 5;
    private String trialFilePath = "";
    private double st1st = 0.0;
    private double st2nd = 0.0;
    private double st3rd = 0.0;
    private boolean autoST1 = false;
    private boolean autoST2 = false;
    private boolean autoST3 = false;
    private double contactAngle1st = 0.0;
    private double contactAngle2nd = 0.0;
    private double contactAngle3rd = 0.0;
    private int alg = 0;
    private double energy = 0.0;
    private double l2p = 0.0;
    private double l2m = 0.0;
    private double l3p = 0.0;
    private double l3m = 0.0;
    private int focus = -1;
    private int exposure = -1;
    private float tiltedAngle = 0.0f;
    private String deviceName = "";
    private String deviceAddress = "";
    private boolean isAutomatic = false;
    /**
     * Kept as text; "1250" is also the default when SYRINGE_VOLUME is missing from the file and in
     * the seven-argument constructor.
     */
    private String syringeVolume = "1250";
    // 工法名（空の場合は null）
    private String templateName = null;
    /**
     * Null until loaded or set; readFromJSON stores "" when APP_VERSION is absent, and
     * isAppVersionAtLeast treats both null and "" as unknown.
     */
    private String appVersion;
    /**
     * Null when the file has no SURFACE_QUALITY entry or when that entry fails to parse; only DROP
     * 1 builds write it back.
     */
    private SurfaceQualityConfig surfaceQualityConfig;

    /**
     * Keys of the config JSON object. Changing a key that readFromJSON reads with get* makes files
     * written with the old key fail to load from that key on.
     */
    public final static String TEMPLATE_NAME = "templateName";
    public final static String APP_VERSION = "app_version";
    public final static String PROJECT_PATH = "path";
    public final static String PROJECT_NAME = "name";
    public final static String DATE = "date";
    public final static String DATE_MODIFIED = "modifieddate";
    public final static String TRIAL_NUM = "trial_num";
    public final static String DIFFERENTIAL = "differential";
    public final static String IMAGE_CALIBRATOR = "image_calibrator";
    public final static String GRAVITY = "gravity";
    public final static String LINE = "line";
    public final static String INITIAL_R = "initialR";
    public final static String SMART_CONTACT_POINT = "smartContactPoint";
    public final static String ST1ST = "st1st";
    public final static String ST2ND = "st2nd";
    public final static String ST3RD = "st3rd";
    public final static String AUTO_ST1 = "autoST1";
    public final static String AUTO_ST2 = "autoST2";
    public final static String AUTO_ST3 = "autoST3";
    public final static String CA_1ST = "ca1st";
    public final static String CA_2ND = "ca2nd";
    public final static String CA_3RD = "ca3rd";
    public final static String L2P = "l2p";
    public final static String L3P = "l3p";
    public final static String L2M = "l2m";
    public final static String L3M = "l3m";
    public final static String ALGORITHM = "alg";
    public final static String ENERGY = "energy";
    public final static String PIXEL_SIZE = "pixelSize";
    public final static String INITIAL_L = "initialL";
    public final static String TOP = "top";
    public final static String BOTTOM = "bottom";
    public final static String RIGHT = "right";
    public final static String LEFT = "left";
    public final static String CONVERSION_HEIGHT = "conversionH";
    public final static String CONVERSION_WIDTH = "conversionW";
    public static final String POLYNOMIAL = "polynomial";
    public static final String LINE_L = "lineL";
    public static final String LINE_R = "lineR";
    public static final String TRIAL_FILE = "trialFile";
    /**
     * Suffix appended to the project name, giving name.config inside the project folder for both
     * reading and writing.
     */
    public final static String CONFIG = ".config";
    public final static String EXPOSURE = "exposure";
    public final static String FOCUS = "focus";
    public final static String DEVICE_NAME = "device_name";
    public final static String DEVICE_ADDRESS = "device_address";
    public final static String IS_AUTOMATIC = "automatic";
    public final static String ACCOUNT = "account";
    public final static String SYRINGE_VOLUME = "syringe_volume";
    public final static String SURFACE_QUALITY = "surface_quality";

    /**
     * Resets every field to the same defaults the field initializers give, then applies the DROP 0
     * polynomial of -5 and the st1st and st3rd defaults of 72.8 and 50.0. mNumberOfPictures stays
     * at 0 and the four bounds at -1, so needsCalibration is true for a new project.
     */
    public Project(String projectName, String projectPath, String createdDate, double differential, double calibrator, double gravity, String deviceName, String deviceAddress, boolean isAutomatic, String syringeVolume, String modifiedDAte) {
        this.mProjectName = projectName;
        this.mProjectPath = projectPath;
        this.mCreatedDate = createdDate;
        this.mModifiedDate = modifiedDAte;
        this.mDifferential = differential;
        this.mImageCalibrator = calibrator;
        this.mGravity = gravity;
        this.line = -1;
        this.lineR = -1;
        this.lineL = -1;
        this.top = -1;
        this.left = -1;
        this.bottom = -1;
        this.right = -1;
        this.polynomial = 5;
        this.st1st = 0.0;
        this.st2nd = 0.0;
        this.st3rd = 0.0;
        this.autoST1 = false;
        this.autoST2 = false;
        this.autoST3 = false;
        this.trialFilePath = "";
        this.contactAngle1st = 0.0;
        this.contactAngle2nd = 0.0;
        this.contactAngle3rd = 0.0;
        this.pixelSize = -1;
        this.alg = 0;
        this.energy = 0.0;
        this.l2p = 0.0;
        this.l2m = 0.0;
        this.l3p = 0.0;
        this.l3m = 0.0;
        this.focus = -1;
        this.exposure = -1;
        this.tiltedAngle = 0.0f;
        this.isSmartContactPoint = true;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.isAutomatic = isAutomatic;
        this.syringeVolume = syringeVolume;
        if (BuildConfig.DROP == 0) {
            this.polynomial = -5;
        }
        this.st1st = 72.8;
        this.st3rd = 50.0;
    }

    public Project(String projectName, String projectPath, String createdDate, String deviceName, String deviceAddress, boolean isAutomatic, String modifiedDAte) {
        // Delegates with fixed differential 0.9982, calibrator 5.0, gravity 9.8 and syringe volume
        // "1250"; the following st1st and st3rd assignments give the same values the delegate
        // already set.
        this(projectName, projectPath, createdDate, 0.9982, 5.0, 9.8, deviceName, deviceAddress, isAutomatic, "1250", modifiedDAte);
        this.st1st = 72.8;
        this.st3rd = 50.0;
    }

    public Project(double differential, double gravity, int line, int initialL, int initialR, boolean isSmartContactPoint, double pixelSize, int polynomial) {
        // Starts from the no-argument defaults, then sets line, lineL and lineR all to the one
        // line value and copies isSmartContactPoint into isAutomatic. The polynomial passed here
        // replaces the -5 that this() sets in a DROP 0 build.
        this();
        this.mDifferential = differential;
        this.mGravity = gravity;
        this.line = line;
        this.lineL = line;
        this.lineR = line;
        this.initialR = initialR;
        this.initialL = initialL;
        this.isSmartContactPoint = isSmartContactPoint;
        this.pixelSize = pixelSize;
        this.polynomial = polynomial;
        this.isAutomatic = isSmartContactPoint;
        this.st1st = 72.8;
        this.st3rd = 50.0;
    }

    public Project(double differential, double gravity, int lineL, int lineR, int initialR, int initialL, boolean isSmartContactPoint, double pixelSize) {
        // Like the single-line constructor but with separate left and right lines, where line
        // takes lineL; initialR comes before initialL in this parameter list, the reverse of the
        // other one. polynomial is set to 5 here in every build, DROP 0 included.
        this();
        this.mDifferential = differential;
        this.mGravity = gravity;
        this.line = lineL;
        this.lineL = lineL;
        this.lineR = lineR;
        this.initialR = initialR;
        this.initialL = initialL;
        this.isSmartContactPoint = isSmartContactPoint;
        this.pixelSize = pixelSize;
        this.polynomial = 5;
        this.isAutomatic = isSmartContactPoint;
        this.st1st = 72.8;
        this.st3rd = 50.0;
    }

    public Project() {
        // Leaves name, path and dates at "", so calling readFromJSON() with no argument before
        // setProjectPath and setProjectName would look for "/.config".
        if (BuildConfig.DROP == 0) {
            this.polynomial = -5;
        }
        this.st1st = 72.8;
        this.st3rd = 50.0;
    }

    public void readFromJSON() {
        // The file path is built from the current mProjectPath and mProjectName, so both must be
        // set first. A missing or unreadable file is swallowed here and leaves every field
        // unchanged; lines are rejoined with "\n" before parsing.
        try (BufferedReader br = new BufferedReader(new FileReader(String.format("%s/%s%s", mProjectPath, mProjectName, CONFIG)))) {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
            readFromJSON(sb.toString());
        } catch (Exception ignored) {
        }
    }

    public void readFromJSON(String projectConfig) {
        try {
            // Required keys use get*, which throw JSONException when a key is absent or of the
            // wrong type; the outer catch logs it, so fields assigned before the failing key keep
            // their new values and the later ones keep their old ones.
            JSONObject json = new JSONObject(projectConfig);
            this.mDifferential = json.getDouble(DIFFERENTIAL);
            this.mGravity = json.getDouble(GRAVITY);
            // Path and name are replaced by the values stored inside the file, so later writeJSON
            // calls target the folder and name recorded there, not necessarily the ones used to
            // find the file.
            this.mProjectPath = json.getString(PROJECT_PATH);
            this.mNumberOfPictures = json.getInt(TRIAL_NUM);
            this.mProjectName = json.getString(PROJECT_NAME);
            this.mCreatedDate = json.getString(DATE);
            // Optional keys use opt*, so a file without them still loads, with these defaults.
            this.mModifiedDate = json.optString(DATE_MODIFIED, "");
            this.line = json.getInt(LINE);
            this.lineL = json.getInt(LINE_L);
            this.lineR = json.getInt(LINE_R);
            this.initialL = json.getInt(INITIAL_L);
            this.initialR = json.getInt(INITIAL_R);
            this.bottom = json.getInt(BOTTOM);
            this.top = json.getInt(TOP);
            this.left = json.getInt(LEFT);
            this.right = json.getInt(RIGHT);
            this.trialFilePath = json.getString(TRIAL_FILE);
            this.focus = json.getInt(FOCUS);
            this.exposure = json.getInt(EXPOSURE);
            // These keys exist only in DROP 4 builds; other builds keep the constructor defaults,
            // for example st1st 72.8 and st3rd 50.0.
            if (BuildConfig.DROP == 4) {
                this.st1st = json.getDouble(ST1ST);
                this.autoST1 = json.getBoolean(AUTO_ST1);
                this.st2nd = json.getDouble(ST2ND);
                this.autoST2 = json.getBoolean(AUTO_ST2);
                this.st3rd = json.getDouble(ST3RD);
                this.autoST3 = json.getBoolean(AUTO_ST3);
                this.l2m = json.getDouble(L2M);
                this.l2p = json.getDouble(L2P);
                this.l3m = json.getDouble(L3M);
                this.l3p = json.getDouble(L3P);
                this.contactAngle1st = json.getDouble(CA_1ST);
                this.contactAngle2nd = json.getDouble(CA_2ND);
                this.contactAngle3rd = json.getDouble(CA_3RD);
                this.alg = json.getInt(ALGORITHM);
                this.energy = json.getDouble(ENERGY);
            }
            // polynomial is read in every build except DROP 0, matching the condition in
            // writeJSON.
            if (BuildConfig.DROP != 0){
                this.polynomial = json.getInt(POLYNOMIAL);
            }
            // DROP 3 stores only the tilt angle; every other build requires the calibrator, both
            // conversions and the pixel size instead, matching the branch in writeJSON.
            if (BuildConfig.DROP == 3) {
                this.tiltedAngle = (float) json.getDouble(TILTED_ANGLE);
            } else {
                this.mImageCalibrator = json.getDouble(IMAGE_CALIBRATOR);
                this.conversionHeight = json.getDouble(CONVERSION_HEIGHT);
                this.conversionWidth = json.getDouble(CONVERSION_WIDTH);
                this.pixelSize = json.getDouble(PIXEL_SIZE);
            }
            this.isSmartContactPoint = json.getBoolean(SMART_CONTACT_POINT);
            this.deviceName = json.optString(DEVICE_NAME, "");
            this.deviceAddress = json.optString(DEVICE_ADDRESS, "");
            this.isAutomatic = json.optBoolean(IS_AUTOMATIC, false);
            this.syringeVolume = json.optString(SYRINGE_VOLUME, "1250");
            // An absent or empty template name is normalized to null, the same rule
            // setTemplateName applies.
            this.templateName = json.optString(TEMPLATE_NAME, "");
            if (this.templateName.isEmpty()) {
                this.templateName = null;
            }
            this.appVersion = json.optString(APP_VERSION, "");
            // A bad SURFACE_QUALITY object does not stop loading: an exception of any kind from
            // fromJSON sets the config to null without logging. Both returns end the method, as
            // nothing follows the branch.
            if (!json.has(SURFACE_QUALITY)) {
                this.surfaceQualityConfig = null;
                return;
            } else {
                try {
                    this.surfaceQualityConfig = SurfaceQualityConfig.fromJSON(json.getJSONObject(SURFACE_QUALITY));
                    return;
                } catch (Exception ex) {
                    this.surfaceQualityConfig = null;
                }
            }
        } catch (JSONException ex) {
            // Only the message is logged and nothing reaches the caller, so a caller cannot tell a
            // partial load from a full one.
            IxvetroLogger.writeLine(TAG, ex.getMessage());
        }
    }

    /**
     * synchronized keeps two saves of the same project from interleaving. The file is fully
     * rewritten from the current fields each time.
     * @throws IOException when the file can't be written (a missing folder, a full disk)
     */
    public synchronized void writeJSON() throws IOException {
        // The whole object is built before the file is opened, so a JSONException during the puts
        // leaves the existing file untouched.
        JSONObject configJSON = new JSONObject();
        try {
            configJSON.put(DIFFERENTIAL, mDifferential);
            configJSON.put(GRAVITY, mGravity);
            configJSON.put(PROJECT_PATH, mProjectPath);
            configJSON.put(TRIAL_NUM, mNumberOfPictures);
            configJSON.put(PROJECT_NAME, mProjectName);
            configJSON.put(DATE, mCreatedDate);
            configJSON.put(DATE_MODIFIED, mModifiedDate);
            configJSON.put(LINE, line);
            configJSON.put(LINE_L, lineL);
            configJSON.put(LINE_R, lineR);
            configJSON.put(SMART_CONTACT_POINT, isSmartContactPoint);
            configJSON.put(INITIAL_L, initialL);
            configJSON.put(INITIAL_R, initialR);
            configJSON.put(TOP, top);
            configJSON.put(LEFT, left);
            configJSON.put(RIGHT, right);
            configJSON.put(BOTTOM, bottom);
            configJSON.put(TRIAL_FILE, trialFilePath);
            configJSON.put(FOCUS, focus);
            configJSON.put(EXPOSURE, exposure);
            configJSON.put(DEVICE_NAME, deviceName);
            configJSON.put(DEVICE_ADDRESS, deviceAddress);
            configJSON.put(IS_AUTOMATIC, isAutomatic);
            configJSON.put(SYRINGE_VOLUME, syringeVolume);
            // A null or empty template name omits the key; readFromJSON then maps the missing key
            // back to null.
            if (this.templateName != null && !this.templateName.isEmpty()) {
                configJSON.put(TEMPLATE_NAME, this.templateName);
                IxvetroLogger.writeLine("Project Json", "Template name '" + this.templateName + "' found, writing to JSON");
            } else {
                IxvetroLogger.writeLine("Project Json", "No template name found, not writing to JSON");
            }
            // Only DROP 1 builds write the surface quality object, although readFromJSON accepts
            // it in every build.
            if (BuildConfig.DROP == 1) {
                if (this.surfaceQualityConfig != null) configJSON.put(SURFACE_QUALITY, this.surfaceQualityConfig.toJSON());
            }
            // Omitted when null or empty; on reading, its absence becomes "".
            if (this.appVersion != null && !this.appVersion.isEmpty()) {
                configJSON.put(APP_VERSION, this.appVersion);
            }
            if (BuildConfig.DROP != 0) {
                configJSON.put(POLYNOMIAL, polynomial);
            }
            if (BuildConfig.DROP == 4) {
                configJSON.put(ST1ST, st1st);
                configJSON.put(AUTO_ST1, autoST1);
                configJSON.put(ST2ND, st2nd);
                configJSON.put(AUTO_ST2, autoST2);
                configJSON.put(ST3RD, st3rd);
                configJSON.put(AUTO_ST3, autoST3);
                configJSON.put(L2M, l2m);
                configJSON.put(L2P, l2p);
                configJSON.put(L3M, l3m);
                configJSON.put(L3P, l3p);
                configJSON.put(CA_1ST, contactAngle1st);
                configJSON.put(CA_2ND, contactAngle2nd);
                configJSON.put(CA_3RD, contactAngle3rd);
                configJSON.put(ALGORITHM, alg);
                configJSON.put(ENERGY, energy);
            }
            // Mirrors the read branch: DROP 3 writes only the tilt angle, the other builds write
            // calibrator, conversions and pixel size.
            if (BuildConfig.DROP == 3) {
                configJSON.put(TILTED_ANGLE, tiltedAngle);
            } else {
                configJSON.put(IMAGE_CALIBRATOR, mImageCalibrator);
                configJSON.put(CONVERSION_HEIGHT, conversionHeight);
                configJSON.put(CONVERSION_WIDTH, conversionWidth);
                configJSON.put(PIXEL_SIZE, pixelSize);
            }
            // The file name comes from the current name and folder, so after setProjectName or
            // setProjectPath a save creates a new file and leaves any earlier one where it was.
            String FILENAME = mProjectName + CONFIG;
            File configFile = new File(mProjectPath, FILENAME);

            // FileWriter truncates an existing file, and try-with-resources closes the writer so
            // the buffered text is flushed.
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(configFile.getAbsoluteFile()))) {
                bw.write(configJSON.toString());
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception ignored) {
        }
    }

    public String getmModifiedDate() {
        return mModifiedDate;
    }

    public void setmModifiedDate(String mModifiedDate) {
        this.mModifiedDate = mModifiedDate;
    }

    public SurfaceQualityConfig getSurfaceQualityConfig() {
        return this.surfaceQualityConfig;
    }

    public void setSurfaceQualityConfig(SurfaceQualityConfig config) {
        this.surfaceQualityConfig = config;
    }

    public void setProjectPath(String path) {
        this.mProjectPath = path;
    }

    public void setProjectName(String name) {
        this.mProjectName = name;
    }

    public String getProjectName() {
        return mProjectName;
    }

    public void setCreatedDate(String date) {
        this.mCreatedDate = date;
    }

    public String getCreatedDate() {
        return mCreatedDate;
    }

    /**
     * Returns the count loaded from TRIAL_NUM or raised by incrementNumberOfPictures; no setter
     * exists for it.
     */
    public int getNumberOfPictures() {
        return this.mNumberOfPictures;
    }

    public double getDifferential() {
        return this.mDifferential;
    }

    public void setDifferential(double differential) {
        this.mDifferential = differential;
    }

    public double getImageCalibrator() {
        return this.mImageCalibrator;
    }

    public void setImageCalibrator(double imageCalibrator) {
        this.mImageCalibrator = imageCalibrator;
    }

    public double getGravity() {
        return this.mGravity;
    }

    public void setGravity(double gravity) {
        this.mGravity = gravity;
    }

    public String getProjectPath() {
        return this.mProjectPath;
    }

    public synchronized int incrementNumberOfPictures() {
        // Pre-increment returns the new count, for example 0 becomes 1 and 1 is returned;
        // synchronized on the same object as writeJSON, so concurrent callers each get a distinct
        // number. The new count reaches the file only on the next writeJSON.
        return ++this.mNumberOfPictures;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public int getInitialR() {
        return initialR;
    }

    public void setInitialR(int initialR) {
        this.initialR = initialR;
    }

    public int getInitialL() {
        return initialL;
    }

    public void setInitialL(int initialL) {
        this.initialL = initialL;
    }

    public double getConversionHeight() {
        return conversionHeight;
    }

    public void setConversionHeight(double conversionHeight) {
        this.conversionHeight = conversionHeight;
    }

    public double getConversionWidth() {
        return conversionWidth;
    }

    public void setConversionWidth(double conversionWidth) {
        this.conversionWidth = conversionWidth;
    }

    public int getPolynomial() {
        return polynomial;
    }

    public void setPolynomial(int polynomial) {
        this.polynomial = polynomial;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public String getTrialFilePath() {
        return trialFilePath;
    }

    public void setTrialFilePath(String trialFilePath) {
        this.trialFilePath = trialFilePath;
    }


    public int getLineL() {
        return lineL;
    }

    public void setLineL(int lineL) {
        this.lineL = lineL;
    }

    public int getLineR() {
        return lineR;
    }

    public void setLineR(int lineR) {
        this.lineR = lineR;
    }

    public double getSt1st() {
        return st1st;
    }

    public void setSt1st(double st1st) {
        this.st1st = st1st;
    }

    public boolean isAutoST1() {
        return autoST1;
    }

    public void setAutoST1(boolean autoST1) {
        this.autoST1 = autoST1;
    }

    public int getAlg() {
        return alg;
    }

    public void setAlg(int alg) {
        this.alg = alg;
    }

    public double getContactAngle1st() {
        return contactAngle1st;
    }

    public void setContactAngle1st(double contactAngle1st) {
        this.contactAngle1st = contactAngle1st;
    }

    public double getContactAngle2nd() {
        return contactAngle2nd;
    }

    public void setContactAngle2nd(double contactAngle2nd) {
        this.contactAngle2nd = contactAngle2nd;
    }

    public double getContactAngle3rd() {
        return contactAngle3rd;
    }

    public void setContactAngle3rd(double contactAngle3rd) {
        this.contactAngle3rd = contactAngle3rd;
    }

    public double getEnergy() {
        return energy;
    }

    public void setEnergy(double energy) {
        this.energy = energy;
    }

    public boolean isAutoST2() {
        return autoST2;
    }

    public void setAutoST2(boolean autoST2) {
        this.autoST2 = autoST2;
    }

    public boolean isAutoST3() {
        return autoST3;
    }

    public void setAutoST3(boolean autoST3) {
        this.autoST3 = autoST3;
    }

    public double getSt2nd() {
        return st2nd;
    }

    public void setSt2nd(double st2nd) {
        this.st2nd = st2nd;
    }

    public double getSt3rd() {
        return st3rd;
    }

    public void setSt3rd(double st3rd) {
        this.st3rd = st3rd;
    }

    public double getL2m() {
        return l2m;
    }

    public void setL2m(double l2m) {
        this.l2m = l2m;
    }

    public double getL2p() {
        return l2p;
    }

    public void setL2p(double l2p) {
        this.l2p = l2p;
    }

    public double getL3m() {
        return l3m;
    }

    public void setL3m(double l3m) {
        this.l3m = l3m;
    }

    public double getL3p() {
        return l3p;
    }

    public void setL3p(double l3p) {
        this.l3p = l3p;
    }

    public int getExposure() {
        return exposure;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }

    public int getFocus() {
        return focus;
    }

    public void setFocus(int focus) {
        this.focus = focus;
    }

    public float getTiltedAngle() {
        return tiltedAngle;
    }

    public void setTiltedAngle(float tiltedAngle) {
        this.tiltedAngle = tiltedAngle;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public boolean isAutomatic() {
        return isAutomatic;
    }

    public void setAutomatic(boolean automatic) {
        isAutomatic = automatic;
    }

    public String getSyringeVolume() {
        return syringeVolume;
    }

    public void setSyringeVolume(String syringeVolume) {
        this.syringeVolume = syringeVolume;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        // An empty string becomes null, null stays null and any other text is kept, so the field
        // never holds "".
        this.templateName = (templateName != null && templateName.isEmpty()) ? null : templateName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * 現在のアプリ(appVersion)が指定バージョン以上かを判定する。
     * バージョン文字列は "." 区切りの数値を想定（例: "1.9.3"）。
     * appVersion 未記録、または数値でない場合は false を返す。
     */
    public boolean isAppVersionAtLeast(String minVersion) {
        // Example: "1.10" against "1.9.3" compares parts as numbers; 1 equals 1, then 10 is above
        // 9, so the result is true. Missing parts count as 0, so "1.9" against "1.9.0" is equal
        // and also true; a part such as "9b" fails to parse and gives false.
        if (this.appVersion == null || this.appVersion.isEmpty()) return false;
        try {
            String[] cur = this.appVersion.split("\\.");
            String[] min = minVersion.split("\\.");
            int n = Math.max(cur.length, min.length);
            for (int i = 0; i < n; i++) {
                int c = i < cur.length ? Integer.parseInt(cur[i].trim()) : 0;
                int m = i < min.length ? Integer.parseInt(min[i].trim()) : 0;
                if (c != m) return c > m;
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public double getPixelSize() {
        return pixelSize;
    }

    public void setPixelSize(double pixelSize) {
        this.pixelSize = pixelSize;
    }

    public boolean isSmartContactPoint() {
        return isSmartContactPoint;
    }

    public void setSmartContactPoint(boolean smartContactPoint) {
        this.isSmartContactPoint = smartContactPoint;
    }

    @Override
    public int compareTo(@NonNull Project another) {
        Date thisDate, anotherDate;
        try {
            // Parsing uses the shared Util.PROJECT_DATE_FORMAT, so created dates must be stored in
            // that format to sort.
            thisDate = Util.PROJECT_DATE_FORMAT
                    .parse(this.getCreatedDate());
            anotherDate = Util.PROJECT_DATE_FORMAT
                    .parse(another.getCreatedDate());
            // Comparing the other date to this one reverses the order, so later creation dates
            // sort first; if either date fails to parse the pair counts as equal.
            return anotherDate.compareTo(thisDate);
        } catch (ParseException e) {
            return 0;
        }
    }

    public boolean needsCalibration() {
        // True only while all four bounds still hold the -1 they start with; a value other than -1
        // in any one of them counts as calibrated.
        return (this.left == -1 && this.top == -1 && this.right == -1 && this.bottom == -1);
    }

    public void addAngleForTrialNumber(int trialNum, double angle) {
        // Pads with 0.0 up to the index, for example an empty list and trialNum 3 gains four zeros
        // and index 3 is then set. A negative trialNum skips padding and fails in set with an
        // IndexOutOfBoundsException that reaches the caller.
        if (anglesArray.size() <= trialNum)
            anglesArray.addAll(Collections.nCopies(trialNum - anglesArray.size() + 1, 0.0d));
        anglesArray.set(trialNum, angle);
    }

    public double getAngleByTrialNumber(int trialNum) {
        try {
            // Returns -1 for a negative trial number or one above the trial count.
            if (trialNum > mNumberOfPictures || trialNum < 0) {
                return -1;
            }
            // A trial number equal to the list size passes this check, but get then throws and the
            // catch returns -1; a padded slot that was never set returns 0.0.
            if (anglesArray.size() < trialNum) return -1;
            return anglesArray.get(trialNum);
        } catch (Exception ex) {
            return -1;
        }
    }
}
