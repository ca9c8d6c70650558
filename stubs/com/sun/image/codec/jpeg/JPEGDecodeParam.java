/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGDecodeParam, gone from the JDK since Java 7. Only the
 * members ImageRotate calls: the JFIF density of the image read.
 */
package com.sun.image.codec.jpeg;

public interface JPEGDecodeParam
{
    int getDensityUnit();

    int getXDensity();

    int getYDensity();
}
