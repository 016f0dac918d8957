package elbelor.geom;

/**
 * Left, top, width and height.
 */
public class Rectangle {
    public double x;
    public double y;
    public double w;
    public double h;

    public Rectangle(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /** Edges count as inside. */
    public boolean ptInRc(double px, double py) {
        return px >= x && px <= x + w && py >= y && py <= y + h;
    }
}
