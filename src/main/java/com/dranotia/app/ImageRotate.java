package com.dranotia.app;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageDecoder;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class ImageRotate {

    // decode parameters of the last image read, used for the densities on write
    private JPEGDecodeParam decodeParam = null;

    // JPEG quality of the rotated image, on range [0.0, 1.0]
    private float m_fJpegQuality = 0.80F;

    // flag indicates whether image is rotated clockwise or counterclockwise
    private boolean m_bClockwise = false;

    // rotate the source buffered image 90 degrees in the given direction
    // and return the rotated image
    public BufferedImage rotate90 (BufferedImage biSrc,
                                          boolean bClockwise) {

	int w = biSrc.getWidth();
    int h = biSrc.getHeight();

	// Width and height swap in the result; a 640x480 source gives a 480x640 image.
	BufferedImage biDest = new BufferedImage(h, w, biSrc.getType());

	WritableRaster dr = biDest.getRaster();
	Raster sr = biSrc.getData();
	if (bClockwise) {
	    for (int y = 0; y < h; y++) {
		// Clockwise: source row y becomes destination column h-y-1, so the top row lands in the
		// rightmost column.
		dr.setDataElements(h - y - 1, 0, 1, w,
			   sr.getDataElements(0, y, w, 1, null));
	    }
	}
	else {
	    // Counterclockwise: source column x becomes destination row w-x-1, so the leftmost column
	    // becomes the bottom row.
	    for (int x = 0; x < w; x++) {
		dr.setDataElements(0, w - x - 1, h, 1,
			   sr.getDataElements(x, 0, 1, h, null));
	    }
	}

	return biDest;
    }

    // read the source image from the given file and return it
    // in a buffered image
    public BufferedImage readImageFromFile(String fileName) {

	JPEGImageDecoder decoder;
	BufferedImage bi = null;
    FileInputStream fin = null;
    
	// Any failure is printed and null is returned. decodeParam is set only after a successful
	// decode, so it keeps the previous image's value otherwise.
	try {
	    fin=new FileInputStream(fileName);
	    decoder = JPEGCodec.createJPEGDecoder(fin);

	    // decode the source image into a buffered image
	    bi = decoder.decodeAsBufferedImage();

	    // need to save the decode param too so we can write the
	    // densities
	    decodeParam = decoder.getJPEGDecodeParam();
	}
	catch (Exception ex) {
	    System.err.println(ex.toString());
	}
	finally {
	    // close the input file
	    try {
		if (fin != null) fin.close();
	    }
	    catch (IOException e) {
	    }
	}

	return bi;
    }

    // write the given buffered image to a JPEG file with the given quality;
    // false if it could not be written
    public boolean writeImageToFile(String fileName, 
    							 BufferedImage bi, 
    							 float quality) {
    	
    	FileOutputStream fout = null;
    	
    	try {
    		fout=new FileOutputStream(fileName);
 
	    	JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(fout);

	    	JPEGEncodeParam eparam = encoder.
            				getDefaultJPEGEncodeParam(bi);

	    	// write the rotated image parameters; densities are swapped
	    	// because width and height are swapped by the rotation
	    	eparam.setDensityUnit(decodeParam.getDensityUnit());
	    	// The densities come from the last image read, so readImageFromFile must have
	    	// succeeded first. A 300x200 source density is written as 200x300.
	    	eparam.setXDensity(decodeParam.getYDensity());
	    	eparam.setYDensity(decodeParam.getXDensity());
	    	eparam.setQuality(quality, false);
	    	encoder.setJPEGEncodeParam(eparam);
	    
	    	// write the rotated image to the output file
	    	encoder.encode(bi);

	    	// close the output file
	    	fout.close();
    	}
    	catch (IOException e) {
    		System.err.println(e.toString());
    		return false;
    	}
    	finally {
    		try {
    			if (fout != null) fout.close();
    		}
    		catch (IOException e) {
    		}
    	}
    	return true;
    }

    // main method reads and rotates the image
    public boolean rotateImage(String inFile, String outFile) {

	try {

	    // read the source image from the input file and store
	    // it in a buffered image
	    BufferedImage biSrc = readImageFromFile (inFile);

		// A null image means the read failed and was already reported.
		if (biSrc == null)
			return false;

	    // rotate biSrc 90 degrees in the configured direction
	    BufferedImage biDest = rotate90(biSrc, m_bClockwise);
	    
		if (biDest == null)
			return false;

	    // write rotated image to file
	    return writeImageToFile(outFile, 
	    				 biDest, 
	    				 m_fJpegQuality);
	}
	catch (OutOfMemoryError oome) {

	    System.err.println(oome.toString());

		System.err.println ("Maximum JVM heap size is currently: "
		     + Runtime.getRuntime().maxMemory());

	    System.err.println ("Max heap size can be set on command line as follows:");

	    System.err.println ("\tjava -Xmx<maxHeapSize> program args ...");

	    System.err.println ("\tex. java -Xmx512m sets the max heap size to 512 megabytes");

		return false;
	}
    }

    // method sets the output image JPEG quality
    public void setJPEGQuality(float q) {

	// The argument is a percentage stored as a fraction, so 75 becomes 0.75. Out-of-range values
	// keep the previous quality, which starts at 0.80.
	if (q >= 0.0f && q <= 100.0f) {
	    m_fJpegQuality = q/100.0f;
	}
    else {
	    System.err.println ("Invalid quality value for rotated image ["+q+"]");
	    System.err.println ("Valid values are on range [0.0, 100.0]");
	}
    }

    // method indicate whether image is rotated clockwise
    public void setRotateClockwise(boolean b) {
	m_bClockwise = b;
    }
}
