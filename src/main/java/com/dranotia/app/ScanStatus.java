package com.dranotia.app;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;

/**
   The ScanStatus class is a item that we notify to any observers with
   status and errors from ScanBack. It encapsulates an error file.
   
 */
public class ScanStatus extends Observable {
	
	private String errorFileName;
	private String imageFileName;
	
	private ScanBack scanBack;
	
	public void setStatus(String msg) {
		// Without setChanged, notifyObservers would skip every observer.
		setChanged();
		notifyObservers(msg);
	}

	public void setError(String err) {
		
		setChanged();
		notifyObservers(err);
		
	}
	
	public void writeLog(String err) {

		// Rewrites the field itself, so getFileName returns the underscored name, or "scanback",
		// from then on.
		if(errorFileName!= null) {
		  errorFileName  = errorFileName.replaceAll(" ", "_");
		}
		else {
			errorFileName = "scanback";
		}
		String errFileName = errorFileName + ".log";
		File errFile = new File(errFileName);
		FileOutputStream errStream = null;
		try
		{
			
			// Opens the file without append, so each call replaces the previous log text.
			errStream = new FileOutputStream(errFile);
			errStream.write(err.getBytes());
		}
		catch (FileNotFoundException e)	{
			e.printStackTrace();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	    finally
	    {
	         try
	         {
	            if (errStream != null) errStream.flush();
	         }
	         catch (IOException e)
	         {
	            e.printStackTrace();
	         }
	         try
	         {
	            if (errStream != null) errStream.close();
	         }
	         catch (IOException e)
	         {
	            e.printStackTrace();
	         }
	    }
		
	}
	/**
	 * @return the error file name
	 */
	public String getFileName() {
		return errorFileName;
	}

	/**
	 * @param fileName the error file name
	 */
	public void setFileName(String fileName) {
		this.errorFileName = fileName;
	}

	/**
	 * @return the ScanBack object
	 */
	public ScanBack getScanBack()
	{
		return scanBack;
	}

	/**
	 * @param scanBack the ScanBack object
	 */
	public void setScanBack(ScanBack scanBack) 
	{
		// scanBack must not be null, because its settings are read right away.
		this.scanBack = scanBack;

		// query the command line mode setting
		scanBack.getScanBackSettings().isCmdLine();
	}
	
	/**
	 * @param fileName the error file name
	 * @param scanBack the ScanBack object
	 */
	public ScanStatus(String fileName, ScanBack scanBack) {
		// set the filename
		this.errorFileName = fileName;
		
		// set the pointer to the ScanBack object
		this.scanBack = scanBack;
		
		
	}

	/**
	 * @return the image file name
	 */
	public String getImageFileName() {
		return imageFileName;
	}


	/**
	 * @param imageFileName the image file name
	 */
	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}
	/**
	 * @param scanBack the ScanBack object
	 */
	public ScanStatus(ScanBack scanBack) {
		
		// set the pointer to the ScanBack object
		this.scanBack = scanBack;
	}


}
