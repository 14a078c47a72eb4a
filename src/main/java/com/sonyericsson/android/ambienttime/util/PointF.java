package com.sonyericsson.android.ambienttime.util;

/**
 * Floating point pair, used for object sizes.<br>
 */
public class PointF {
    public float x;
    public float y;
}
