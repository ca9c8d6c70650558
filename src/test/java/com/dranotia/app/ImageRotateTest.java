/*
 * Checks ImageRotate on a real JPEG. It writes a 40 by 20 image with one white corner pixel and
 * densities of 300 and 200 dots per inch. It then expects a bad output path to fail, and a good
 * one to give a 20 by 40 image with the densities swapped and the corner moved.
 */
package com.dranotia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranotia.TestDevice;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageDecoder;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;

public class ImageRotateTest
{
    @Test
    public void rotatesAJpegAndSwapsItsDensities() throws Exception
    {
        File dir = TestDevice.tempDir();
        File in = new File(dir, "in.jpg");
        File out = new File(dir, "out.jpg");

        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        // Only the top-left pixel is white and the rest stays black, which lets the check at the
        // end find where that corner went.
        image.setRGB(0, 0, 0xffffff);
        FileOutputStream stream = new FileOutputStream(in);
        JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(stream);
        JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam(image);
        param.setDensityUnit(1);
        param.setXDensity(300);
        param.setYDensity(200);
        encoder.setJPEGEncodeParam(param);
        encoder.encode(image);
        stream.close();

        // The output's directory does not exist, so rotateImage must report false rather than
        // throw.
        assertFalse(new ImageRotate().rotateImage(in.getPath(), new File(dir, "missing/out.jpg").getPath()));
        assertTrue(new ImageRotate().rotateImage(in.getPath(), out.getPath()));

        FileInputStream rotated = new FileInputStream(out);
        JPEGImageDecoder decoder = JPEGCodec.createJPEGDecoder(rotated);
        BufferedImage result = decoder.decodeAsBufferedImage();
        rotated.close();
        // The densities are read after decoding, once the decoder has parsed the header.
        JPEGDecodeParam densities = decoder.getJPEGDecodeParam();
        assertEquals(20, result.getWidth());
        assertEquals(40, result.getHeight());
        assertEquals(1, densities.getDensityUnit());
        assertEquals(200, densities.getXDensity());
        assertEquals(300, densities.getYDensity());
        // counterclockwise: the top left corner goes to the bottom left
        assertTrue((result.getRGB(0, 39) & 0xff) > 128);
    }
}
