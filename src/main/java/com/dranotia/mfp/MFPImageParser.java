package com.dranotia.mfp;

import com.dranotia.app.ScanBack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class parses the image stream from the device.
 */
public class MFPImageParser {

	private File				currentFile;
	private OutputStream		currentStream;
	private ScanBack			scanBack;

	/**
	 * Reads the LINFO header from an MFP stream.
	 */
	public String readLINFO(InputStream inputStream) throws Exception {
		
		// Each header is 18 bytes: the command name first, with a decimal body length in
		// characters 6 to 11.
		byte[] command = new byte[18]; // command headers are 18 bytes.

		try {

			// mark(2) lets reset() undo the two-byte peek when the stream starts with "LI".
			// Otherwise those two bytes stay consumed and are skipped. The stream must support
			// mark.
			inputStream.mark(2);
			byte[] firstTwo = readBytesExact(2, inputStream);
			if (	firstTwo != null
					&& firstTwo[0] == 'L'
					&& firstTwo[1] == 'I') {
				inputStream.reset(); // We have LINFO
			}

			// A header that is not LINFO is returned as its own 18 bytes decoded as UTF-8.
			command = readBytesExact(18, inputStream);
			String commandString = new String(command);
			if (commandString.startsWith("LINFO")) {

				command = readCommandBytes(commandString, inputStream);
			}

			return new String(command, "UTF-8");
		} catch (Exception e) {			
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * @param inStream
	 *            The stream to parse to a file.
	 * @param contextID
	 *            The context id used to correlate scan request with job.
	 * @param fileName
	 *            The first output file.
	 * @param outFileList
	 *            The list of output files (strings) from each job run.
	 * 
	 * @throws Exception
	 */
	public boolean parse(	InputStream inStream,
							long contextID,
							String fileName,
							List outFileList)
			throws Exception {

		BufferedInputStream inputStream = new BufferedInputStream(inStream);

		boolean done;
		byte[] command = new byte[18]; // command headers are 18 bytes
		String commandString;
		int fileCount = 1;

		try {
			currentFile = new File(fileName);
			currentStream = new FileOutputStream(currentFile);

			outFileList.add(fileName);

			// parse wraps the input in a BufferedInputStream, so mark and reset are available for
			// this peek.
			inputStream.mark(2);
			byte[] firstTwo = readBytesExact(2, inputStream);
			if (firstTwo == null) {
				throw new Exception("Invalid Stream.");
			} 
			
			if (	firstTwo[0] == 'L'
					&& firstTwo[1] == 'I') {
				inputStream.reset(); // We have LINFO
			} 

			done = false;

			String filePath = currentFile.getParent();
			if (filePath == null)
				filePath = "";
			String baseFileName = currentFile.getName();

			// Header names not listed below are skipped, and no body is read for them.
			while (!done) {
				// Process commands from the stream.
				command = readBytesExact(18, inputStream);
				commandString = new String(command);
				if (commandString.startsWith("LINFO")) {

					// remove the LINFO tags
					parseLInfo(commandString, inputStream);
				} else if (commandString.startsWith("BLOCK")) {

					parseBlock(commandString, inputStream);
				} else if (commandString.startsWith("LPFIX")) {

					// a fix that cannot be applied leaves a corrupt image
					if (!parseLPFix(commandString, inputStream))
						return false;
				} else if (commandString.startsWith("NEWFILE")) {

					// The current file is closed before the next one opens. With base "scan.tif",
					// successive NEWFILE commands produce "scan1.tif", then "scan2.tif".
					currentStream.flush();
					currentStream.close();

					String newFileName = getNewFileName(filePath, baseFileName, fileCount);
					outFileList.add(newFileName);
					currentFile = new File(newFileName);
					currentStream = new FileOutputStream(currentFile);
					fileCount++;
				} else if (commandString.startsWith("JOBCANCEL")) {
					
					System.out.println("User canceled.");
					// The finally block still closes the current file. Files already added to
					// outFileList stay listed.
					return false;
				} else if (commandString.startsWith("JOBDONE")) {
					
					done = true;
				}
			}

			// Only JOBDONE ends the loop normally. End of stream throws IOException from
			// readBytesExact.
			return done;
		} catch (RuntimeException e) {
			throw e;
		} finally {
			if (currentStream != null) {
				currentStream.flush();
				currentStream.close();
			}
		}
	}

	/**
	 * Converts a file name in the form of fileName.extension to
	 * fileName#.extension, where # refers to the fileCount.
	 * 
	 * @param path
	 *            The files path
	 * @param name
	 *            The filename and extension
	 * @param fileCount
	 *            file counter
	 * @return the new filename with path
	 */
	public static String getNewFileName( String path, String name, int fileCount ) {

		// The split is at the first dot, so "a.b.tif" with count 2 becomes "a2.b.tif". A name
		// without a dot throws StringIndexOutOfBoundsException.
		int ndx = name.indexOf(".");
		String fileName = name.substring(0, ndx);
		String ext = name.substring(ndx + 1);
		// A '/' is added only when the path is non-empty and does not already end in a separator.
		if (path.length() != 0 && !path.endsWith("/")
				&& !path.endsWith("\\"))
			path = path + "/";
		return path + fileName + fileCount + "." + ext;
	}

	/**
	 * Parse and skip over... LINFO UTF8 <num bytes> <LINFO data>
	 * 
	 * @throws IOException
	 */
	protected void parseLInfo( String line, InputStream inputStream ) throws IOException {

		readCommandBytes(line, inputStream);
	}

	/**
	 * format is LPFIX CHAR <num bytes>\r\n <fix text>
	 * <p>
	 * The fix text holds lines of two hex digits, each a byte to write, and
	 * OFFSET=0x... lines that move the write position in the current file.
	 * 
	 * @throws IOException
	 */
	protected boolean parseLPFix( String line, InputStream inputStream )
			throws IOException {

		byte[] bodyBytes = readCommandBytes(line, inputStream);
		RandomAccessFile raf = null;

		try {

			// ISO-8859-1 maps each byte to exactly one character.
			String commandList = new String(bodyBytes, "ISO-8859-1");
			String[] commands = commandList.trim().split("\\r\\n");

			raf = new RandomAccessFile(currentFile, "rw");

			// Looking for: OFFSET=0x0000001D
			Pattern offsetMatcher = Pattern.compile("OFFSET=0x([0-9A-Fa-f]+)");

			for (int i = 0; i < commands.length; i++) {
				String command = commands[i];
				// A two-character line is a hex byte written at the current position, which then
				// advances by one; "1D" writes 29. OFFSET lines move that position. Any other line
				// is ignored.
				if (command.length() == 2) {
					// Bytes.
					int byteToWrite = Integer.parseInt(command, 16);
					raf.write(byteToWrite);
					
				} else {
					
					Matcher m = offsetMatcher.matcher(command);
					if (m.matches()) {
						// "OFFSET=0x0000001D" seeks to 29. A value above 7FFFFFFF fails
						// Integer.parseInt and makes the method return false.
						long offset = Integer.parseInt(m.group(1), 16);
						raf.seek(offset);
					}
				}				
			}

		} catch (Exception e) {

			e.printStackTrace();
			return false;
		} finally {

			if (raf != null)
				raf.close();
		}
		
		return true;
	}

	/**
	 * Reads the body of a command whose length is given in the header.
	 * 
	 * @param line
	 * @param inputStream
	 * @return the body bytes, or null if the length is not a number
	 * @throws IOException
	 */
	byte[] readCommandBytes( String line, InputStream inputStream ) throws IOException {

		// "000040" in characters 6 to 11 means a 40-byte body. A non-numeric length returns null
		// with nothing consumed. A negative length throws IOException.
		String sBytes = line.substring(6, 12);

		byte[] data = null;
		try {

			int nBytes = Integer.parseInt(sBytes);
			if (nBytes < 0) {
				throw new IOException("Invalid command length: " + sBytes);
			}
			data = readBytesExact(nBytes, inputStream);
		} catch (NumberFormatException nfe) {
			// no valid length, no body
		}
		return data;

	}

	/**
	 * Format is BLOCK 00000000 <num of bytes>\r\n <binary stream data>
	 * 
	 * @param inputStream
	 * @throws IOException
	 */
	protected void parseBlock( String line, InputStream inputStream )
			throws IOException {

		// Flush the block from stream to output file.
		byte[] blockBytes = readCommandBytes(line, inputStream);
		currentStream.write(blockBytes);
		// Flushing after every block keeps the file on disk current for the RandomAccessFile that
		// parseLPFix opens on the same file.
		currentStream.flush();
	}

	/**
	 * @throws IOException
	 *             If the proper number of bytes aren't read.
	 */
	private byte[] readBytesExact(int bytesToRead, InputStream is)
			throws IOException {

		byte[] data = new byte[bytesToRead];
		int bytesRead = 0;
		int bytesThisRead;
		// read() may return fewer bytes than requested, hence the loop. End of stream throws
		// rather than returning a partial array. A count of 0 returns an empty array.
		while (bytesRead < bytesToRead) {
			bytesThisRead = is.read(data, bytesRead, bytesToRead - bytesRead);
			if (bytesThisRead == -1) {
				throw new IOException(
						"EOF reached before data read.");
			}
			bytesRead += bytesThisRead;
		}
		return data;
	}

	public ScanBack getScanBack() {
		return scanBack;
	}

	public void setScanBack(ScanBack scanBack) {
		this.scanBack = scanBack;

	}

	/**
	 * Prepare an image.
	 * 
	 * @param inputStream
	 *            input stream where the image is coming from.
	 * @param contextID
	 *            context id of the job
	 * @param fileName
	 *            image file
	 * @param outFileList
	 *            The list of output files (strings).
	 */
	public boolean prepareImage( 	InputStream inputStream,
									long contextID,
									String fileName,
									List outFileList )
			throws Exception {
		// Same command loop as parse, but with no initial "LI" peek and no buffering of the given
		// stream.
		boolean done = false;
		byte[] command = new byte[18]; // command headers are 18 bytes
		String commandString;
		int fileCount = 1;

		try {
			currentFile = new File(fileName);
			currentStream = new FileOutputStream(currentFile);
			outFileList.add(fileName);

			String filePath = currentFile.getParent();
			if (filePath == null)
				filePath = "";
			String baseFileName = currentFile.getName();

			while (!done) {
				// Process commands from the stream.
				command = readBytesExact(18, inputStream);
				commandString = new String(command);
				if (commandString.startsWith("LINFO")) {
					parseLInfo(commandString, inputStream);
				} else if (commandString.startsWith("BLOCK")) {

					parseBlock(commandString, inputStream);
				} else if (commandString.startsWith("LPFIX")) {
					// a fix that cannot be applied leaves a corrupt image
					if (!parseLPFix(commandString, inputStream))
						return false;
				} else if (commandString.startsWith("NEWFILE")) {
					currentStream.flush();
					currentStream.close();

					String newFileName = getNewFileName(filePath,
							baseFileName, fileCount);
					outFileList.add(newFileName);
					currentFile = new File(newFileName);
					currentStream = new FileOutputStream(currentFile);
					fileCount++;
				} else if (commandString.startsWith("JOBCANCEL")) {
					
					System.out.println("User canceled.");
					return false;
				} else if (commandString.startsWith("JOBDONE")) {
					
					done = true;
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (currentStream != null) {
					currentStream.flush();
					currentStream.close();
				}
			} catch (RuntimeException e) {
				throw e;
			}
		}
		return done;
	}

}
