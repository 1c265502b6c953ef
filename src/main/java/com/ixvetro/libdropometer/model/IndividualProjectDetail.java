/*
 * A serializable record of one trial: its number, date and image paths, the device pitch and roll,
 * and the measured results. Both constructors end in build(), which copies the image path into the
 * thumbnail and sets every result to -1 (0 for serie) to mean it has not been computed. Equality,
 * the hash code and IPDComparator all use only the trial number, so collections treat two details
 * with the same number as the same trial, whatever their other values.
 */
package com.ixvetro.libdropometer.model;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Application Model
 * This class represents each trial done in the application,
 * it stores the path of the image where we store the drop and
 * two very important values, the surface tension and the angle of the drop
 */
public class IndividualProjectDetail implements Serializable {

    // Trial number
    private int mTrialNumber;
    // Date of the trial
    private String mTrialDate;
    // This is the image path, where is the original image stored
    private String mImagePath;
    // Image thumbnail
    private String mImageThumbnail;
    // Surface tension, the calculated value
    private double mSurfaceTension;
    // Pitch relative to its horizontal
    private double mDevicePitch;
    // Roll
    private float mDeviceRoll;
    // Angle
    private double angleR, angleL;
    // Volume
    private double volume;
    // Area
    private double area;
    // Serie
    private int serie;
    // Energy
    private double energy;
    // Is calculating?
    private boolean calculating;
    /**
     * Like the angles, these keep -1 until they are set, meaning the value is unknown.
     */
    private double surfaceAngle;
    private int leftContactPointX;
    private int leftContactPointY;
    private int rightContactPointX;
    private int rightContactPointY;

    /**
     * The thumbnail is not a parameter; build() sets it to the image path.
     */
    public IndividualProjectDetail(int mTrialNumber, String mTrialDate, String mImagePath, double mSurfaceTension, double mDevicePitch, float mDeviceRoll) {
        setmTrialNumber(mTrialNumber);
        setmTrialDate(mTrialDate);
        setmImagePath(mImagePath);
        setmSurfaceTension(mSurfaceTension);
        setmDevicePitch(mDevicePitch);
        setmDeviceRoll(mDeviceRoll);

        // Must run after setmImagePath, because build copies mImagePath into the thumbnail;
        // running it earlier would copy null.
        build();
    }

    /**
     * Builds a placeholder trial number 0 with zero readings and an empty image path.
     */
    public IndividualProjectDetail()
    {
        // Default constructor
        setmTrialNumber(0);
        setmTrialDate("00/00/0000");
        setmImagePath("");
        setmSurfaceTension(0);
        setmDevicePitch(0);
        setmDeviceRoll(0);
        
        build();
    }
    
    /**
     * Sets some default values
     */
    private void build(){
         mImageThumbnail = mImagePath;
         // -1 marks an angle that is missing; getMeanAngle counts only angles above zero.
         angleL = -1.0;
         angleR = -1.0;
         volume = -1.0;
         area = -1.0;
         // serie starts at 0, not -1.
         serie = 0;
         energy = -1.0;
         surfaceAngle = -1.0;
         calculating = false;
         leftContactPointX = -1;
         leftContactPointY = -1;
         rightContactPointX = -1;
         rightContactPointY = -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IndividualProjectDetail)) return false;

        IndividualProjectDetail that = (IndividualProjectDetail) o;

        // Two details with the same trial number are equal even if their results differ.
        return mTrialNumber == that.mTrialNumber;
    }

    @Override
    public int hashCode() {
        // Equal details (same trial number) hash the same
        return mTrialNumber;
    }

    /**
     * Returns average angle
     * @return
     */
    public double getMeanAngle()
    {
        // Valor media de angulo
        boolean leftAngle = angleL > 0;
        // An angle of 0 counts as missing. Left 80 and right 90 give 85; left 80 and right -1 give
        // 80; neither above zero gives -1.
        boolean rightAngle = angleR > 0;

        if (leftAngle && rightAngle)
            return (angleL + angleR)/ 2.0;
        else if (leftAngle)
            return angleL;
        else if (rightAngle)
            return angleR;
        else
            return -1.0;
    }

    public void setmTrialNumber(int trialNumber) {
        this.mTrialNumber = trialNumber;
    }

    public void setmSurfaceTension(double surfaceTension) {
        this.mSurfaceTension = surfaceTension;
    }

    public void setmImagePath(String imagePath) {this.mImagePath = imagePath;}

    public void setmTrialDate(String trialDate) {
        this.mTrialDate = trialDate;
    }

    public void setmDevicePitch(double devicePitch) {
        this.mDevicePitch = devicePitch;
    }

    public void setmDeviceRoll(float roll) {
        this.mDeviceRoll = roll;
    }

    public double getmSurfaceTension() {
        return this.mSurfaceTension;
    }

    public int getmTrialNumber() {
        return this.mTrialNumber;
    }

    public String getmImagePath() {
        return mImagePath;
    }

    public String getmTrialDate() {
        return mTrialDate;
    }

    public double getmDevicePitch() {
        return mDevicePitch;
    }

    public float getmDeviceRoll() {
        return mDeviceRoll;
    }

    public double getAngleR() {
        return angleR;
    }

    public void setAngleR(double angleR) {
        this.angleR = angleR;
    }

    public double getAngleL() {
        return angleL;
    }

    public void setAngleL(double angleL) {
        this.angleL = angleL;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public double getArea() {
        return area;
    }

    public void setArea(double area) {
        this.area = area;
    }

    public String getmImageThumbnail() {
        return mImageThumbnail;
    }

    /**
     * Lets the thumbnail point somewhere other than the full image set by build().
     */
    public void setmImageThumbnail(String mImageThumbnail) {
        this.mImageThumbnail = mImageThumbnail;
    }

    public int getSerie() {
        return serie;
    }

    public void setSerie(int serie) {
        this.serie = serie;
    }

    public double getEnergy() {
        return energy;
    }

    public void setEnergy(double energy) {
        this.energy = energy;
    }

    public boolean isCalculating() {
        return calculating;
    }

    public void setCalculating(boolean calculating) {
        this.calculating = calculating;
    }

    public double getSurfaceAngle() {
        return surfaceAngle;
    }

    public void setSurfaceAngle(double surfaceAngle) {
        this.surfaceAngle = surfaceAngle;
    }

    public int getLeftContactPointX() {
        return leftContactPointX;
    }

    public void setLeftContactPointX(int leftContactPointX) {
        this.leftContactPointX = leftContactPointX;
    }

    public int getLeftContactPointY() {
        return leftContactPointY;
    }

    public void setLeftContactPointY(int leftContactPointY) {
        this.leftContactPointY = leftContactPointY;
    }

    public int getRightContactPointX() {
        return rightContactPointX;
    }

    public void setRightContactPointX(int rightContactPointX) {
        this.rightContactPointX = rightContactPointX;
    }

    public int getRightContactPointY() {
        return rightContactPointY;
    }

    public void setRightContactPointY(int rightContactPointY) {
        this.rightContactPointY = rightContactPointY;
    }

    /**
     * Sorts ascending by trial number, which agrees with equals; Integer.compare cannot overflow
     * the way subtracting the numbers could.
     */
    public static class IPDComparator implements Comparator<IndividualProjectDetail>
    {
        @Override
        public int compare(IndividualProjectDetail individualProjectDetail, IndividualProjectDetail t1)
        {
            return Integer.compare(individualProjectDetail.getmTrialNumber(), t1.getmTrialNumber());
        }
    }
}
