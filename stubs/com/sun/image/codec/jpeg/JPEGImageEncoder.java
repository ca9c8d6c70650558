/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder, gone from the JDK since Java 7. Only the
 * members ImageRotate calls.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder
{
    JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage image);

    void setJPEGEncodeParam(JPEGEncodeParam param);

    void encode(BufferedImage image) throws IOException;
}
