/*
 * Holds an icon's label and its up and down image streams, and converts images to and from MIME
 * Base64 text. encodeImageUp and encodeImageDn read their stream to its end and encode it, while
 * decode writes decoded bytes to a path, by default fileName as set by setFileName.
 */
package com.dranotia.mfp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * MFP icon with up and down images and a label.
 */
public class MFPIcon {

	protected String		fileName;
	protected String		label;
	protected InputStream	imageUp;
	protected InputStream	imageDn;

	public MFPIcon( InputStream imageUp, InputStream imageDn, String label ) {

		this.imageUp = imageUp;
		this.imageDn = imageDn;
		this.label = label;
	}

	public String encodeImageUp() throws IOException {

		return encode(imageUp);
	}

	public String encodeImageDn() throws IOException {

		return encode(imageDn);
	}

	/**
	 * Reads the stream to its end, whatever available() reports. The stream is not closed here.
	 */
	public String encode( InputStream is ) throws IOException {

		BufferedInputStream in = new BufferedInputStream(is);

		// Consumes the stream, so encoding the same image twice yields the remaining bytes,
		// normally none, the second time.
		byte[] data = in.readAllBytes();

		return Base64.getMimeEncoder().encodeToString(data);
	}

	public void decode( String data ) throws IOException {

		decode(fileName, data);
	}

	public void decode( String filePath, String data ) throws IOException {

		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));
		// The MIME decoder skips line separators, so it accepts the 76-character lines that encode
		// produces.
		out.write(Base64.getMimeDecoder().decode(data));
		out.close();

	}

	public String getFileName() {

		return fileName;
	}

	public String getLabel() {

		return label;
	}

	protected void setFileName( String fileName ) {

		this.fileName = fileName;
	}

}
