package com.dranotia.mfp;

import com.dranotia.data.ScanSettings;

import java.util.HashMap;

/**
 * Post to and remove an ObjectStore Profile on a MFP device.
 * <p>
 * A semaphore for limiting uses of an MFPs profile scheme.
 */
public class MFPSemaphore {

	/**
	 * These static settings are shared by every instance and are used unchanged for each upload.
	 */
	static final String		name;
	static final ScanSettings	settings;

	static {

		name = "MFPSystemProfile";

		settings = new ScanSettings();
		// ScanSettings ignores setProperty until it holds a map.
		settings.setScanSettings(new HashMap());
		settings.setProperty("resolution", "300");
		settings.setProperty("fileType", "TIFF");
		settings.setProperty("colorDepth", "1");
		settings.setProperty("contrast", "MIXED");
		settings.setProperty("brightness", "4");
		settings.setProperty("paperSize", "LETTER");
		settings.setProperty("orientation",
				"PORTRAIT" );
		settings.setProperty("duplex",
				"SINGLE" );
		settings.setProperty("compression",
				"G4" );
		settings.setProperty("linearXfer", "FALSE");
		settings.setProperty("jpegQuality", "");
	}
	
	/**
	 * The MFP family ID.
	 */
	private int familyId;
	/**
	 * The MFP IP address.
	 */
	private String address;	
	/**
	 * Sleep delay for retry.
	 */
	private long sleepDuration = 5 * 1000;	
	
	/**
	 * Constructor
	 * 
	 * @param familyId integer value for the device family
	 * @param address IP address of the target MFP
	 */
	public MFPSemaphore(int familyId, String address) {
		
		this.familyId = familyId;
		this.address = address;
	}

	/**
	 * Add the System Profile to the MFP Device, retrying up to six times.
	 * @return true if the profile was added
	 */	
	public synchronized boolean add() {

		ObjectStoreProfile profile = new ObjectStoreProfile(familyId);
		boolean uploaded = false;
		// Up to six attempts, with a 5 second sleep after every failure including the last. A
		// device that keeps failing blocks this call for about 30 seconds, then false is returned.
		// An interrupt ends the retries.
		for ( int i = 0; i < 6 && uploaded == false; i++ ) {
			try {
				
				String paperSize = settings.getProperty("paperSize");
				// Uses a fixed listener port and no scan callback.
				profile.uploadProfile(address, settings, name, 9705, paperSize, null);
				uploaded = true;
				
			} catch (Exception e) {
				try {
                    
					Thread.sleep(sleepDuration);
					
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			
		}
		return uploaded;
	}
	
	/**
	 * Remove the System Profile from the MFP Device, retrying up to six times.
	 */
	public synchronized void remove() {

		ObjectStoreProfile profile = new ObjectStoreProfile(familyId);
		boolean removed = false;
		for ( int i = 0; i < 6 && removed == false; i++ ) {
			try {
				
				profile.removeProfile(address, name);
				removed = true;
				
			} catch (Exception e) {
				try {
                    
					Thread.sleep(sleepDuration);
					
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
	}
}
