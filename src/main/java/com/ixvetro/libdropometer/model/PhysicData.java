/*
 * Holds the physical results for one drop: surface tension, the left contact angle (contactAngle)
 * and the right one (contactAngleR), volume, area, b and a list of theoretical shape points. Both
 * constructors seed the shape list with a single (0,0) point, so it is not empty until a setter
 * replaces it.
 */
package com.ixvetro.libdropometer.model;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class PhysicData {

    double area;
    double volume;
    double surfaceTension;
    double contactAngle;
    /**
     * b and contactAngleR are not set by either constructor and keep Java's default 0.0.
     */
    double b;
    double contactAngleR;
    private List<Point> theoreticalShape;

    public PhysicData() {
        area = 0.0;
        volume = 0.0;
        surfaceTension = 0.0;
        contactAngle = 0.0;
        // Seeded with one origin point so readers never get an empty list from a new instance.
        theoreticalShape = new ArrayList<>();
        theoreticalShape.add(new Point(0,0));
    }

    public PhysicData(double surfaceTension, double contactAngle, double volume, double area) {
        this.surfaceTension = surfaceTension;
        this.contactAngle = contactAngle;
        this.volume = volume;
        this.area = area;
        theoreticalShape = new ArrayList<>();
        theoreticalShape.add(new Point(0,0));
    }

    public double getSurfaceTension() {
        return surfaceTension;
    }

    public void setSurfaceTension(double surfaceTension) {
        this.surfaceTension = surfaceTension;
    }

    public double getContactAngle() {
        return contactAngle;
    }

    public void setContactAngle(double contactAngle) {
        this.contactAngle = contactAngle;
    }

    public double getContactAngleR() {
        return contactAngleR;
    }

    public void setContactAngleR(double contactAngleR) {
        this.contactAngleR = contactAngleR;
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

    public List<Point> getTheoreticalShape() {
        // Returns the stored list itself, so callers that change it change this object.
        return theoreticalShape;
    }

    public void setTheoreticalShape(List<Point> theoreticalShape) {
        // Stores the given reference as is; null is not rejected.
        this.theoreticalShape = theoreticalShape;
    }

    public double getB() {
        return b;
    }

    public void setB(double b) {
        this.b = b;
    }

    @Override
    public String toString() {
        return "surface_tension: "+surfaceTension+"\n" +
                "contact_angle_left: "+contactAngle+"\n" +
                "contact_angle_right"+contactAngleR+"\n"+
                "volume"+volume+"\n" +
                "area"+area+"\n";
    }
}
