package com.sonyericsson.android.ambienttime.util;

/**
 * Integer point used by MovablePoint.<br>
 */
public class Point {
    public int x;
    public int y;

    /**
     * Set both coordinates.
     * @param x X coordinate
     * @param y Y coordinate
     */
    public void setXY(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object obj) {
        // Two points are equal when both coordinates are.
        if (!(obj instanceof Point)) {
            return false;
        }
        Point other = (Point) obj;
        return x == other.x && y == other.y;
    }
}
