package com.dranotia.app;

import com.dranotia.data.ScanContext;
import com.dranotia.db.ScanDataHandler;

import java.util.Map;
import java.util.Observer;

/**
 * The <code>LITScan</code> class is a facade that uses <code>ScanBack</code> to scan images, and 
 * has facade methods for <code>ScanBack</code> methods.
 * Clients use the <code>LITScan</code> to scan an image, and do not interact with the <code>ScanBack</code> classes.
 * <table width="750">
 * <TR><TD><DIV><H2>Capturing Scanned Images</H2></DIV></TD></TR> 
 * <TR><TD><code>LITScan</code> is the one class other applications use.</TD></TR>
 * <TR><TD>1st, instantiate a <code>LITScan</code>.</TD></TR>
 * <TR><TD>2nd, call <code>createContext</code> with the parameters representing the MFP and profile.</TD></TR>
 * <TR><TD>3rd, call <code>setOutputFile</code> with the context and out put directory (fully qualified file path including file name), and filename (if directory is set to the default of "", then filename should be the fully qualified file path).</TD></TR>
 * <TR><TD>Then <i>optionally</i> call <code>getSettings</code> to retrieve the parameters of the profile.</TD></TR>
 * <TR><TD>5th, call <code>scanBlock</code> to perform the scan.</TD></TR>
 * <TR><TD>Lastly, if you have a multi-threaded application use <code>releaseContext</code>
 * in order to dispose of the class.</TD></TR> 
 * <div><code><pre>
 *
 * public class Foo implements Runnable {
 * 
 *   private LITScan litScan;
 * 	
 * 	public Foo() {
 *		litScan = new LITScan();
 *  }
 *  
 *  public void run() {
 *
 *  long cntx = litScan.createContext("203.0.113.1","Foo","C:/photos/test.jpg");
 *  litScan.setOutputFile(cntx, "","");
 *  litScan.scanBlock(cntx);
 *  litScan.releaseContext(cntx);
 *  
 *  }
 * };


 * </pre></code></div>
 *
 * </table>

 */
public class LITScan {

	/**
	 * Created with the object and never replaced, so every null check below sees a ScanBack.
	 */
	private final ScanBack scanBack = new ScanBack(); 

	/**
	 * Constructs a new <code>LITScan</code> from the default configuration.
	 */
	public LITScan() throws Exception {
		// A null configuration file goes through the same initialisation as the other constructor.
		initScanBack(null);
	};


	/**
	 * Constructs a new <code>LITScan</code> from the provided configuration file.
	 * @param configFile is the file name to use as the starting configuration.
	 * @Exception Exception is thrown if the configuration cannot be loaded.
	 */
	public LITScan(String configFile) throws Exception {
		initScanBack(configFile);
	};


	/**
	 * In single-port mode one receive server is created and started here, so constructing a
	 * LITScan already starts listening.
	 */
	private void initScanBack(String configFile) throws Exception{
		if (scanBack != null) {
			// False marks this as a run that is not from the command line.
			scanBack.initScanBack(configFile, false);
			if (scanBack.getScanBackSettings().isSinglePort())
				scanBack.createReceiveServer();
		}
	}


	/**
	 * Used to register an MFPs profile with the <code>LITScan</code>.
	 * <br>
	 *
	 * @param ipAdd is the IP address for the MFP that contains the profile.
	 * @param profile is the profile name as it exists on the MFP.
	 * @param filename is the output file name for the scanned image
	 * @return long is the id number for the profile.
	 * @Exception Exception is any failure during the <code>createContext</code> processing.
     * @exception  IllegalArgumentException if the ipAdd, profile or filename are null, or invalid.
	 */
	public long createContext(String ipAdd,String profile,String filename) throws Exception {
		long contextID= -1;

		// The IP address, profile and file are checked in that order, and the first failure throws
		// before any MFP is contacted. A non-literal host name is resolved through DNS here, so
		// this call can block.
		if (!ScanBack.checkIpAddress(ipAdd))
			throw new IllegalArgumentException("Invalid IP adrress of MFP.");

		if((profile==null)||(0==profile.length()))
			throw new IllegalArgumentException("Illegal Profile name.");

		// checkFileName requires an existing parent directory, so a bare file name without a
		// directory is rejected.
		if (!ScanBack.checkFileName(filename))
			throw new IllegalArgumentException("Invalid directory.");

		if (scanBack != null) {
			// Returns whatever createScanContext gives, which is 0 when no data handler is set.
			contextID=scanBack.createScanContext(ipAdd,profile,filename);
		}
		return contextID;
	};


	/**
	 * Used to register an MFPs profile with the <code>LITScan</code>.
	 * <br>
	 * 
	 *
	 * @param ipAdd is the IP address for the MFP that contains the profile.
	 * @param profile is the profile name as it exists on the MFP.
	 * @param port is the port number to use.
	 * @return long is the id number for the profile.
	 * @Exception Exception is any failure during the <code>createContext</code> processing.
     * @exception  IllegalArgumentException if the ipAdd or profile are null, or invalid, or the port is negative.
	 */
	public long createContext(String ipAdd, String profile,int port) throws Exception {
		long contextID= -1;

		if (!ScanBack.checkIpAddress(ipAdd))
			throw new IllegalArgumentException("Invalid IP adrress of MFP.");

		if((profile==null)||(0==profile.length()))
			throw new IllegalArgumentException("Invalid Profile name.");
		// Only negative ports are rejected, so 0 passes. In single-port mode ScanBack replaces the
		// port with the default port.
		if(port<0) 
			throw new IllegalArgumentException("Invalid port number.");
		if (scanBack != null) {			
			contextID=scanBack.createScanContext(ipAdd,profile,port);

		}
		return contextID;
	};

	/**
	 * Sets the directory where the image will be retrieved and the filename.
	 * 
	 * @param contextID Is the ID of the profile being registered with the <code>LITScan</code>.
	 * @param directory is the path to the directory where you what the file stored.
	 * @param fileName is the file name including extension to use for the image that was scanned;
	 * if empty, the profile name is used.
	 * @exception  IllegalArgumentException if the context or the directory is invalid.
	 */
	public void setOutputFile(long contextID, String directory, String fileName) {

		String path   = null;
		String outputFile = null;

		if (scanBack != null) {
			// An unknown context id gives a null context and an IllegalArgumentException.
			ScanContext scanContext = scanBack.getScDataHandler().getScanContext(contextID);

			if(scanContext==null)
				throw new IllegalArgumentException("Invalid Context.");

			// A blank directory leaves path null, so the file name is stored as given and must
			// then be a full path.
			if((directory!=null)&&(0!=directory.trim().length()))
				path=directory;

			// A blank file name falls back to the profile name, with no extension added.
			if((fileName==null)||(0==fileName.trim().length()))
				outputFile=scanContext.getProfileName();
			else
				outputFile=fileName;

			// When a directory is given, ScanBack joins it to the file name and validates the
			// result again.
			scanBack.setOutputFile(scanContext, path, outputFile);
		}
	};

	/**
	 * Deletes all temporary resources associated with the profile.
	 * This must be called before the client application exits.
	 * 
	 * @param contextID Is the ID of the profile being registered with the <code>LITScan</code>.
	 */
	public void releaseContext(long contextID) {

		if (scanBack != null) {
			// The job is flagged as cancelled now, but the context is removed later by a
			// background thread once the job reaches its idle state.
			scanBack.releaseContext(contextID);
		}
	};

	/**
	 * Retrieves the initial scan settings for the profile which is represented by the contextID.
	 * <code>getSettings</code> can be used to retrieve the known parameters to the profile.
	 * Modifications can also be made to the parameters and the settings can be loaded into the profile.
	 * 
	 * @param contextID Is the ID of the profile being used by the <code>LITScan</code>, and
	 * the one whose settings you want to retrieve.
	 * @return Map is the settings in the form of 'key name' and 'key value'.
	 */
	public Map getSettings(long contextID) {
		Map sm=null;

		if (scanBack != null) {   
			// ScanBack returns a new map, so edits to it have no effect until passed to
			// setSettings. An unknown id gives an empty map.
			sm=scanBack.getScanSettings(contextID);
		}
		return sm;
	}

	/**
	 * Sets the scan settings for the profile which is represented by the contextID.
	 * Modifications can also be made to the parameters and the settings can be loaded into the profile.
	 * 
	 * @param contextID is the ID of the profile being used by the <code>LITScan</code>, and
	 * the one whose settings you want to change.
	 * @param sm Map is the settings in the form of 'key name' and 'key value'.
	 * @Exception Exception An exception is thrown if the values in the map are invalid.
	 */
	public void setSettings(long contextID, Map sm) throws Exception  {
		if (scanBack != null) {
			scanBack.setSettings(contextID,sm);
		}
    }

	/**
	 * Launches the process to obtain the scan image from the selected device.
	 * 
	 * @param contextID is the ID of the profile being used by the LITScan.
	 * @Exception Exception Launches an exception if the scan context is already in use.
	 */
	public void scanNoBlock(long contextID) throws Exception {
    	if (scanBack != null) { 
    		// Both branches start the scan on another thread and return at once. Single-port mode
    		// goes through the shared receive server.
    		if (scanBack.getScanBackSettings().isSinglePort())
    			scanBack.startScanSinglePort(contextID);
    		else
    			scanBack.startScanNoBLock(contextID);
    	 }  	
    }

	/**
	 * Launches a process to obtain the scanned image from MFP. Whenever the block is exited
	 * scanning has stopped.
	 * 
	 * @param contextID is the ID of the profile being used by the <code>LITScan</code>.
	 */
	public void scanBlock(long contextID) throws Exception{
    	if (scanBack != null) {       	
    		// Acquisition runs on the calling thread. Its return code is discarded here.
    		scanBack.startScan(contextID);
    	 }  	
    }

	/**
	 * Stops a running scanNoBlock process selected by the contextID.
	 * 
	 * @param contextID is the ID of the profile being used by the LITScan.
	 */
	public void cancelScan(long contextID){
		if (scanBack != null) {
			// Only the job's cancel flag is set; this does not wait for the scan to stop.
			scanBack.cancelScan(contextID);
		}  	
	}

	/**
	 * Disposes the underlying ScanBack and its data.
	 */
	public void exitScan(){
		if (scanBack != null) {
			scanBack.exit();
		}
	}

	/**
	 * Listener to scan events
	 * @param observer is notified of scan status changes.
	 */
	public void setObserver(Observer observer) {
		if (scanBack != null) 
			scanBack.setObserver(observer);
	}

	/**
	 * Removes the specified profile which is associated with the contextID.
	 * 
	 * <p>Warning: no check is made for correctness and use at your own risk.
	 * @param contextID is the ID of the profile being used by the <code>LITScan</code>.
	 * @return 0 if the profile was removed, -1 otherwise.
	 * @throws Exception is any failure.
	 */
	public int removeProfile(long contextID) throws Exception {
		int returnCode=-1;

		if (scanBack != null ){
			ScanDataHandler handler=scanBack.getScDataHandler();
			ScanContext scanContext=handler.getScanContext(contextID);
			if (scanContext!=null) {	
				// The profile name and MFP address stored in the context are used. An unknown
				// context gives -1.
				returnCode= removeProfile(scanContext.getProfileName(),scanContext.getMfp().getAddress());
			}
		}
		return returnCode;
	}


	 /**
	  * Removes the profile specified by name from the MFP.
	  * 
	  * <p>Warning: no check is made for correctness and use at your own risk.
	  * 
	  * @param profileName is the name of the profile.
	  * @param mfpIPAddress is the IP address of the MFP.
	  * @return int is a return code to provide feedback.
	  * @throws Exception is any failure.
	  */
	 public int removeProfile(String profileName, String mfpIPAddress) throws Exception {
		 int returnCode =-1;
		 // A null or empty name or address returns -1 without contacting the MFP.
		 if ((profileName!=null)&&(0!=profileName.length())&&(mfpIPAddress!=null)&&(0!=mfpIPAddress.length())) {
			 // Every character other than a letter, digit, underscore or '*' becomes '_', so "My
			 // Scan-1" becomes "My_Scan_1".
			 String modifiedName=profileName.replaceAll("[^\\w\\*]", "_");
			 returnCode=scanBack.removeProfile(modifiedName, mfpIPAddress);
		 }
		 return returnCode;
	 }


	 /**
	  * Returns an array of ScanInfo for resumption of any existing in-progress jobs.
	  * 
	  * @return If persistance is not enabled, <code>null</code> is returned.
	  *
	  */
	 public ScanInfo[] getInitScanContext() {
		 // ScanBack fills the array only when a database is used; otherwise the result is null.
		 if (scanBack==null)
			return null;
		else
			return scanBack.getExistingScanContexts();
	}


	/**
	 * Sets the port range the receive threads listen on.
	 * Not supported in single port mode.
	 * 
	 * @param lowerPort is the lowest port of the range.
	 * @param upperPort is the highest port of the range.
	 */
	public void setPortRange(int lowerPort, int upperPort) {
		if (scanBack != null) {
			ScanBackSettings scanBackSettings = scanBack.getScanBackSettings();
			if (scanBackSettings != null) {
				// A port range applies only to per-context listeners, so single-port mode throws.
				// If no settings exist, the call is silently ignored.
				if(scanBackSettings.isSinglePort()) {
					throw new UnsupportedOperationException();
				} else {
					scanBackSettings.setPortRange(lowerPort, upperPort);
				}
			}
		}

	}
}
