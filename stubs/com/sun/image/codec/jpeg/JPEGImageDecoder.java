/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageDecoder, gone from the JDK since Java 7. Only the
 * members ImageRotate calls.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageDecoder
{
    BufferedImage decodeAsBufferedImage() throws IOException;

    /** The parameters of the image decoded last, null before the first decode. */
    JPEGDecodeParam getJPEGDecodeParam();
}
