package com.ml.cloudeye.smartconfig;

/**
 * A point of a detection region outline, as fractions (0..1) of the picture's width and height.
 */
public class PointParam {
    private float X;
    private float Y;

    public PointParam(float x, float y) {
        X = x;
        Y = y;
    }
}
