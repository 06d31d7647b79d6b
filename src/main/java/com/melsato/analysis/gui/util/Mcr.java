package com.melsato.analysis.gui.util;

/**
 * Mutable plot limits: the lower and upper x and y values of the visible region.
 */
public class Mcr {
    /**
     * The fields are public and mutable. Use the copy constructor to keep limits that a later
     * change must not touch.
     */
    public double lx;
    public double ux;
    public double ly;
    public double uy;

    public Mcr(double lx, double ux, double ly, double uy) {
        this.lx = lx;
        this.ux = ux;
        this.ly = ly;
        this.uy = uy;
    }

    /** Copy constructor. */
    public Mcr(Mcr other) {
        this(other.lx, other.ux, other.ly, other.uy);
    }

    @Override
    public String toString() {
        return "Mcr[x " + lx + ".." + ux + ", y " + ly + ".." + uy + "]";
    }
}
