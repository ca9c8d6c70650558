/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam, gone from the JDK since Java 7. Only the
 * members ImageRotate calls.
 */
package com.sun.image.codec.jpeg;

public interface JPEGEncodeParam
{
    void setDensityUnit(int unit);

    void setXDensity(int density);

    void setYDensity(int density);

    /** quality runs from 0.0 to 1.0; the baseline flag is not used. */
    void setQuality(float quality, boolean forceBaseline);
}
