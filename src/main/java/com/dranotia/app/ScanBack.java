/*
 * Keeps the scan contexts for MFP profiles and drives their scans. initScanBack loads the
 * preferences into ScanBackSettings and ScanDefaultSettings and prepares the ScanDataHandler, so
 * it runs before contexts are created. Each createScanContext call checks the MFP license, builds
 * a ScanContext from the default settings and saves it with a new ScanJobState under the returned
 * ID. Later calls look the context and job state up by that ID. A start marks an idle job (state
 * 1) as 2, and releaseContext waits for state 1 again before removing the context.
 */
package com.dranotia.app;

import com.dranotia.core.ObjectStoreException;
import com.dranotia.data.MFP;
import com.dranotia.data.ScanContext;
import com.dranotia.data.ScanJobState;
import com.dranotia.data.ScanSettings;
import com.dranotia.db.IScanDataHandler;
import com.dranotia.db.ScanDataHandler;
import com.dranotia.mfp.Acquisition;
import com.dranotia.mfp.MFPCommunication;
import com.dranotia.mfp.MFPFactory;
import com.dranotia.mfp.ReceiveServer;
import com.dranotia.mfp.ScanDefaultSettings;
import com.dranotia.mfp.ScanNoBlock;
import com.dranotia.mfp.ScanNoBlockSingle;
import com.dranotia.mfp.ScanbackError;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;

// ScanBack application.
public class ScanBack {

	/**
	 * Static, so all instances share it; it is set only by initScanBack, when a database is used
	 * in cluster mode, and is read through getDestIP.
	 */
	private static String destIP;
	private ScanStatus scanStatus;
	private ScanBackSettings scanBackSettings;
	private ScanDefaultSettings scanDefaultSettings;
	/**
	 * Becomes true only at the end of initScanBack.
	 */
	private boolean isInitialize;
	private ScanDataHandler dataHandler;

	/**
	 * The settings objects start unloaded; preferences reach them only in initScanBack.
	 */
	public ScanBack() {
		scanStatus = new ScanStatus(this);
		scanBackSettings = new ScanBackSettings();
		scanDefaultSettings = new ScanDefaultSettings();
		dataHandler = new ScanDataHandler();
	}

	public ScanDataHandler getScDataHandler() {
		return dataHandler;
	}

	public void setScDataHandler(ScanDataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}


	/**
	 * Removes the specified profile from an MFP
	 * @param profileName is name of the profile to remove
	 * @param mfpIPAddress is IP address of MFP that contains profile. 
	 * @return 0 if the profile was removed, -1 if the MFP has no such profile.
	 */
	public int removeProfile(String profileName, String mfpIPAddress) throws Exception {

		MFP mfp=MFPFactory.getInstance().getMFP(mfpIPAddress);

		// On a touch-screen MFP the icon is removed first; a failure there is printed and ignored,
		// so the profile removal is still tried.
		MFPCommunication mfpCommunication = new MFPCommunication(mfp);
		if (mfp.hasTouchScreen()) {
			try {
				mfpCommunication.removeIcon(profileName);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Stays -1 unless the device reports the profile, so a missing profile returns -1 rather
		// than throwing.
		int returnCode =-1;
		boolean hasProfile = false;
		try {
			hasProfile = mfpCommunication.hasProfile(profileName);
		} catch (ObjectStoreException ex) {
			// The device reports a missing profile with this message, as Acquisition reads it.
			if (!"Destination not found.".equalsIgnoreCase(ex.getMessage()))
				throw ex;
		}
		if (hasProfile) {
			mfpCommunication.removeProfile(profileName);
			returnCode=0;
		}

		return returnCode;
	}	


	/**
	 * Check if ip address is correct.
	 * Address is correct if it can be converted to IP or hostname handled by DNS.
	 * Hostname can be literal.
	 *
	 * @param ipAddress represents MFP IP address with or without hostname
	 * @return boolean if ipAddress is valid
	 */
	public static boolean checkIpAddress(String ipAddress) {

		// Stays false for null or empty input, which skips both checks below.
		boolean isCorrectIp = false;

		if ((ipAddress != null) && (ipAddress.length() != 0)) {
			if (!validateIPAddressWithLiteral(ipAddress)) {
				try {
					InetAddress.getByName(ipAddress);
					isCorrectIp = true;
				}
				catch (UnknownHostException e) {
					isCorrectIp = false;
				}       
			}
			else {
				isCorrectIp = true;
			}
		}	

		return isCorrectIp;
	}

	private static boolean validateIPAddressWithLiteral(String ipAddress) {
		String[] parts = ipAddress.split("\\.");
		int ipAddPart;

		if ( parts.length != 4 )
			return false;
		for ( int i = 0; i < parts.length; i++ ) {
			try {
				ipAddPart = Integer.parseInt( parts[i] );
			} catch (NumberFormatException e) {
				// not a literal address, e.g. a host name with four labels
				return false;
			}
			if ( ipAddPart < 0 || ipAddPart > 255 )
				return false;
		}
		return true;
	}

	/**
	 * Check if fileName is correct.
	 * @param filename is output file name represented with string
	 * @return boolean is correct file name
	 */
	public static boolean checkFileName(String filename) {
		// A name is valid only if it has a parent directory that exists, its last part is not
		// blank, and it does not end with a double quote.
		boolean isCorrectFile = false;
		File fileParent;
		String parentDir;
		String name;
		// Starts as '\0' so an empty name can never match the quote test.
		char ch='\0';

		if ((filename != null) && (filename.trim().length() != 0)) {
			 File file = new File(filename);
			 parentDir = file.getParent();
			 name = file.getName();
			 if (name.length()>0)
			 	ch=name.charAt(name.length()-1);

			 // A bare "scan.jpg" has no parent and is rejected; "/tmp/scan.jpg" passes only if
			 // /tmp is an existing directory.
			 if ((parentDir ==null) || (name.trim().length()==0)||(ch=='"')) {
				isCorrectFile = false;
			 	}
			 else {
				fileParent = new File(parentDir);
				if (fileParent.isDirectory())
					isCorrectFile = true;
					else isCorrectFile = false;
			 }
		}

		return isCorrectFile;
	}

	public String handleErrorCode(int rc){
		// Only the port case replaces the single space; the other cases append to it, so their
		// messages start with a space. OK and unknown codes return just " ".
		String msg=" ";

		switch (rc){

			case ScanbackError.OK:
				break;
			case ScanbackError.ERROR_PORT_UNAVAILABLE:
				msg="Image acquisition  failed. No available socket ports.";
				break;
			case ScanbackError.ERROR_PROFILE_UPLOAD:
				msg +="Image acquisition  failed. Profile failed to upload.";
				break;
			case ScanbackError.ERROR_CONNECT:
				msg +="Image acquisition  failed. Connection failure.";
				break;
			case ScanbackError.ERROR_SOCKET:
				msg +="Image acquisition  failed. Socket exception.";
				break;
			case ScanbackError.ERROR_UNLICENSED_MFP:
				msg +="Image acquisition  failed. Unlicensed MFP.";
				break;
			case ScanbackError.ERROR_PROFILE_MISSING:
				msg+="Image acquisition  failed. Profile missing from MFP.";
				break;	
			case ScanbackError.ERROR_CANCEL_SCANNING:
				msg+="Image acquisition  terminated. Canceling scan job";
				break;
			default:
				break;
		}
		return msg;
	}

	/**
	 *
	 * @param ipAdd is the address of the MFP
	 * @param profile is the name of profile to use to create scan context
	 * @param port is the listener port
	 * @return context ID (0 if create was failed).
	 */
	public long createScanContext(String ipAdd, String profile, int port) throws Exception {

		// Stays 0 if there is no data handler, as nothing is saved then.
		long contextID = 0;
	 	int errCode = 0;

		MFP mfp=MFPFactory.getInstance().getMFP(ipAdd);

		if(null==mfp)
			throw new Exception("Illegal MFP.");

			mfp.generateCustomSize();
			// Any non-zero license code becomes an exception whose text comes from
			// handleErrorCode, so no context is created.
			errCode = mfp.checkESFLicense();
			if ( errCode!=0) {
				String msg=handleErrorCode(errCode);
				throw new Exception(msg);
			}
			if (errCode == 0) {
				ScanContext scanContext = new ScanContext(profile, mfp);

				ScanSettings settings = new ScanSettings();
				settings.setScanSettings(scanDefaultSettings.getDefaultScanSet());
				scanContext.setSettings(settings);

				scanContext.setListenerPort(port);

				// In single-port mode the caller's port is replaced by the configured default
				// port.
				if (scanBackSettings.isSinglePort()) {
					scanContext.setListenerPort(scanBackSettings.getDefaultPort());
				}

				if (dataHandler != null ) {
					// The job state is saved under the same ID so that later starts, cancels and
					// releases can find it.
					contextID = dataHandler.saveScanContext(scanContext);
					ScanJobState state = new ScanJobState();
					dataHandler.saveScanJobState(contextID, state);
				}

			}

		return contextID;
	}



	/**
	 *
	 * @param ipAdd is the address of the MFP
	 * @param profile is the name of profile to use to create scan context
	 * @param fileName is the output file name
	 * @return context ID (0 if create was failed).
	 */
	public long createScanContext(String ipAdd, String profile, String fileName) throws Exception {

		long contextID = 0;
	 	int errCode = 0;
		MFP mfp=MFPFactory.getInstance().getMFP(ipAdd);

		if(null==mfp)
			throw new Exception("Illegal MFP.");

		// Same steps as the port overload, but the output file is stored and the default port is
		// always used.
		mfp.generateCustomSize();
		errCode = mfp.checkESFLicense();
		if ( errCode!=0) {
			String msg=handleErrorCode(errCode);
			throw new Exception(msg);
		}
			
		if (errCode == 0) {
			ScanContext scanContext = new ScanContext(profile, mfp);

			ScanSettings settings = new ScanSettings();
			settings.setScanSettings(scanDefaultSettings.getDefaultScanSet());
			scanContext.setSettings(settings);

			scanContext.setOutputFileName(fileName);
			scanContext.setListenerPort(scanBackSettings.getDefaultPort());

			if (dataHandler != null ) {
				contextID = dataHandler.saveScanContext(scanContext);
				ScanJobState state = new ScanJobState();
				dataHandler.saveScanJobState(contextID, state);
			}
		}
		return contextID;
	}	


	public void setOutputFile(ScanContext scanContext, String path, String filename) {

		long idContext = scanContext.getContextID();

		// A path without a trailing separator gets "/", so "out" and "scan.jpg" become
		// "out/scan.jpg", which must then pass checkFileName. An empty path leaves the file name
		// as given.
		if ((path!=null)&&(0!=path.length())){
			if((!path.endsWith("/"))&&(!path.endsWith("\\")))
				path=path+"/";
			filename=path+filename;
			if (!checkFileName(filename))
				throw new IllegalArgumentException("Invalid directory.");
		}

		if (scanContext != null)
			scanContext.setOutputFileName(filename);

		// Only the output file field of the stored context is updated.
		if (dataHandler != null)
			dataHandler.updateScanContext(idContext  , scanContext, IScanDataHandler.OUTPUTFILE);
	}


	public void setObserver(Observer observer) {
		scanStatus.addObserver(observer);
	}


	public void setSettings(long contextID, Map sm) throws Exception {
		String iconFile,dnIconFile;
		// An unknown ID leaves everything unchanged.
		ScanContext scanContext = dataHandler.getScanContext(contextID);

		if (scanContext != null) {
			ScanSettings scanSettings = scanContext.getSettings();

			MFP mfp=scanContext.getMfp();
			mfp.generateCustomSize();
			// A paper size that the MFP supports neither as custom nor as a standard size falls
			// back to the default one.
			String size=(String)scanSettings.getProperty("paperSize");
			if (!(mfp.isCustomScanSize(size)||(mfp.isSupportedScanSize(size))))
				scanSettings.setProperty("paperSize",scanDefaultSettings.getScanVal("paperSize"));

			iconFile=(String)sm.get("iconFile");
			dnIconFile=(String)sm.get("downIconFile");
			scanContext.setIconFile(iconFile);

			// Without a downIconFile entry the down icon reuses iconFile.
			if(null!=dnIconFile) 
				scanContext.setDownIconFile(dnIconFile);
			else scanContext.setDownIconFile(iconFile);

			if (dataHandler != null) {
				dataHandler.updateScanContext(contextID, scanContext, IScanDataHandler.ICON);
			}
			// The icons are already saved before verify runs, so a map that fails verify still
			// changes the stored icons but not the settings.
			mfp.verify(sm);
			// A copy, so later changes to the caller's map do not reach the context.
			Map settings=new HashMap(sm);
			scanSettings.setScanSettings(settings);
			if (dataHandler != null) {
				dataHandler.updateScanContext(contextID, scanContext, IScanDataHandler.SETTINGS);
			}
		}
	}


	public Map getScanSettings(long contextID) {

		// A new map is returned, empty for an unknown ID; changing it alters nothing until it is
		// passed back through setSettings.
		Map sm = new HashMap();
		ScanContext scanContext = dataHandler.getScanContext(contextID);

		if (scanContext != null) {
			sm.putAll(scanContext.getSettings().getScanSettings());
		}
		return sm;
	}


	public void exit () {
		dataHandler.cancelAll();
	}


	public void cancelScan(long contextID) {
		ScanJobState state = dataHandler.getScanjobState(contextID);
		// Only the cancel flag is set and saved; a running job has to notice it.
		state.setCancel(true);
		dataHandler.updateScanJobState(contextID, state, IScanDataHandler.CANCEL);
	}


	public void initScanBack(String configFile, boolean isCmd) throws Exception{
		ScanbackPreference preference = new ScanbackPreference();

		if (preference != null) {
			// Both settings objects are filled before the data handler is set up from
			// scanBackSettings.
			preference.loadPref(scanBackSettings, scanDefaultSettings, configFile);
			scanBackSettings.setCmdLine(isCmd);
			dataHandler.initScDataHandler(scanBackSettings);

			/* 
			 * Check if is database used.
			 * If used database set cluster and single port
			 * and share properties with ScanDataHandler
			 */
			if (dataHandler.isDatabase()) {
				boolean bCluster = scanBackSettings.isCluster();

				// Cluster mode with a database forces single-port mode and records the cluster
				// address as destIP.
				if (bCluster) {
					destIP = scanBackSettings.getClusterAddr();
					scanBackSettings.setSinglePort(true);
					dataHandler.setCluster(bCluster);
				}
			}
			isInitialize = true;
		}
	}


	public static String getDestIP() {
		return destIP;
	}


	public int startScan(long contextID) throws Exception {
		ScanJobState state = dataHandler.getScanjobState(contextID);

		// Unlike the other starts, a job that is not idle is not rejected here; only an idle one
		// is marked 2 before acquisition runs on the calling thread and its code is returned.
		if (state.getState() == 1) {
			state.setState(2);
			dataHandler.updateScanJobState(contextID, state, IScanDataHandler.STATE);
		}

		Acquisition acquisition = new Acquisition(this);
		ScanContext scanContext = dataHandler.getScanContext(contextID);
		return acquisition.acquire(scanContext);
	}


	public void startScanBlock(long contextID) throws Exception  {


		ScanContext scanContext = dataHandler.getScanContext(contextID);

		ScanJobState state = dataHandler.getScanjobState(contextID);

		// As for the non-blocking start, only an idle job (1) may start; it is marked 2 and saved.
		if (state.getState() != 1) {
			throw new Exception("Scan context in use.");
		} 

		state.setState(2);
		dataHandler.updateScanJobState(contextID, state, IScanDataHandler.STATE);

		Acquisition acquisition = new Acquisition(this);
		acquisition.doScan(scanContext);
	}


	public void startScanNoBLock(long contextID) throws Exception  {

		ScanContext scanContext = dataHandler.getScanContext(contextID);

		ScanJobState state = dataHandler.getScanjobState(contextID);
		if (state.getState() != 1) {		
			throw new Exception("Scan context in use.");
		} 
		// The state is saved before the thread starts, so a second start on the same ID sees 2 and
		// throws.
		state.setState(2);
		dataHandler.updateScanJobState(contextID, state, IScanDataHandler.STATE);

		ScanNoBlock scNoBlock =new ScanNoBlock(scanContext,this);
		Thread thread = new Thread(scNoBlock);
		thread.start();
	}


	public ScanBackSettings getScanBackSettings() {
		return scanBackSettings;
	}


	public ScanDefaultSettings getScanSet() {
		return scanDefaultSettings;
	}


	public boolean isInitialize() {
		return isInitialize;
	}


	public ScanStatus getScanStatus() {
		return scanStatus;
	}


	public void createReceiveServer() throws Exception {
		// The server is created and started on every call.
		ReceiveServer  receiveServer = new ReceiveServer(this);
		receiveServer.create();
		receiveServer.start();
	}


	public void startScanSinglePort(long contextID) throws Exception  {


		ScanContext scanContext = dataHandler.getScanContext(contextID);

		ScanJobState state = dataHandler.getScanjobState(contextID);

		if (state.getState() != 1) {		
			throw new Exception("Scan context in use.");
		} 

		// Same rule as startScanNoBLock, but the job runs on a ScanNoBlockSingle thread.
		state.setState(2);
		dataHandler.updateScanJobState(contextID, state, IScanDataHandler.STATE);

		ScanNoBlockSingle  scNoBlockSingle =new ScanNoBlockSingle(scanContext,this);
		Thread thread = new Thread(scNoBlockSingle);
		thread.start();
	}


	public void releaseContext(final long contextID) {

		ScanJobState state = dataHandler.getScanjobState(contextID);
		// A cancel is requested first so a running job can return to state 1.
		if (state != null ) 	{
			state.setCancel(true);
			dataHandler.updateScanJobState(contextID, state, IScanDataHandler.CANCEL);
		}

		// Removal runs on a background thread so the caller does not wait. The thread polls the
		// state continuously, without sleeping, until it reads 1.
		new Thread() {

			@Override
			public void run() {

				// wait until the job has returned to its idle state
				while (dataHandler.getScanjobState(contextID).getState() != 1);

				dataHandler.removeScanContext(contextID);
			}
		}.start();
	}


  public ScanInfo[] getExistingScanContexts() {
		Map scMap = null;
		Long scID;
		ScanContext sc;
		int index;
		ScanInfo[] scInfoArr = null;
		
		// Without a database null is returned and nothing is loaded.
		if (dataHandler.isDatabase()) {
            dataHandler.initScanContexts();

			ScanBackSettings sbSettings = getScanBackSettings();
			boolean cluster = sbSettings.isCluster();
			boolean isSinglePort = sbSettings.isSinglePort();
			boolean makeReachable = sbSettings.isUnreachableProfileActive();

			// Profiles are made reachable in cluster mode, or when the unreachable-profile option
			// is on.
			if (cluster) {
					dataHandler.makeProfileReachable(this, isSinglePort);
			} else if (makeReachable) {
					dataHandler.makeProfileReachable(this, isSinglePort);
			}

			if (dataHandler != null) {
				scMap = dataHandler.getAllScanContext();
			}
		
			if ( scMap!=null ) {
				// One ScanInfo per stored context, holding its ID, profile name, MFP address and
				// output file.
				scInfoArr = new ScanInfo[scMap.size()];
				index = 0;
				for (Iterator it = scMap.keySet().iterator(); it.hasNext();) {
					scID = (Long) it.next();
					sc = (ScanContext) scMap.get(scID);
					scInfoArr[index] = new ScanInfo(sc.getContextID(), sc.getProfileName(), sc.getMfp().getAddress(),  sc.getOutputFileName());
					index++;
				}
			}
		}
		return scInfoArr;
	}
}
