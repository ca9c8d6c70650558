package com.dranotia.app;

import com.dranotia.data.MFP;
import com.dranotia.data.ScanContext;
import com.dranotia.data.ScanSettings;
import com.dranotia.db.ScanDataHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/** 
 * ScanBack
 * A basic command line ScanBack client example application
 */
public class ScanBackApp {
	private String mfpAddress; // IP address of target MFP
	// name of output file
	private String fileName;
	private String label; // label of ScanBack Profile  should pass filename
	// name of ScanSettings property file, if used. The property file
	// must list only correct values as a set.
	private String propertyFileName;
	private int shortcut; // shortcut number for ScanBack profile
	private int lowerPort;
	private int upperPort;
	private boolean enablePortRange = false;
	private int type = ScanOperationType.COMMANDLINE_SCAN;
	/**
	 * Parse the command line arguments and set the member values on the appropriate values
	 * 
	 * @param args Array of command line arguments. Not that some arguments use
	 * the '-' character followed by a lowercase letter to denote them as
	 * arguments.
	 * @return true if arguments are accepted false otherwise
	 */
	public boolean parseCommandLine(String args[])
	{
		// Stays false unless the type-specific check in the switch below accepts the arguments;
		// the -r and -k branches return directly instead.
		boolean retVal = false;
		
		for(int i = 0; i < args.length; i++)
		{
			// Only the second character of an option is read, so "-label" is treated the same as
			// "-l". Options that take a value consume the next argument with args[++i].
			if(args[i].startsWith("-"))
			{
				if(args[i].length() > 1)
				{
					char option = args[i].charAt(1);
					
					// The label, properties, shortcut and remove options need a value after them.
					if ((option == 'l' || option == 'p' || option == 's' || option == 'r') && i + 1 >= args.length)
					{
						errOut("Illegal command line option. No argument value given after option.\n");
						return false;
					}
					if (option == 'l')
					{
						// label
						setLabel(args[++i]);
					}
					else if (option == 'p')
					{
						// properties
						setPropFileName(args[++i]);
					}
					else if (option == 's')
					{
						// shortcut
						setShortcut(args[++i]);						
					}
					else if (option == 'v' || option == 'V') 
					{
						// Only the operation type changes here; parsing continues, and the other
						// arguments are still read.
						type= ScanOperationType.COMMANDLINE_VER;
					}
					else if(option == 'k' || option == 'K' )
					{
						// A missing or empty value after -k rejects the whole command line rather
						// than just ignoring the option.
						String argPortRange =null;
						boolean bOption = true;
						try
						{
							argPortRange = args[++i];
							if(argPortRange.equalsIgnoreCase(""))
							{
								bOption = false;
							}	
						}
						catch(ArrayIndexOutOfBoundsException ex)
						{
							bOption =false;
						}						
						if(!bOption)
						{
							errOut("Illegal command line option. No argument value given after option.\n");
							return false;
						}
						// For example, "2100-2200" sets lowerPort 2100 and upperPort 2200. The
						// range limits are checked only later, in setPortRange.
						boolean bPortRange =setPortRangeArg(argPortRange);
						if(!bPortRange)
						{
							errOut("Illegal command line argument " + argPortRange);
							return false;
						}
					}
					else if(option == 'r' )
					{
						// Returns before the switch below, so its address check does not run. go()
						// removes the profile only when the label and the address are both
						// non-empty.
						label = args[++i];
						type = ScanOperationType.COMMANDLINE_REMOVE;
						return true;
					}
					else
					{
						errOut("Illegal command line option " + args[i].charAt(1));
						return false;
					}
				}
				else
				{
					errOut("Illegal command line option " + args[i]);
					return false;
				}
			}
			else
			{
				// not a - option, the first 2 args are the address and filename
				if(mfpAddress == null || fileName == null) {
					// The first bare argument is the address and the second is the output file. A
					// file name rejected by checkFileName ends the process with exit status 0.
					if(mfpAddress == null)
					{
						setIp(args[i]);
					}
					else if(ScanBack.checkFileName(args[i]))
					{
						setFileName(args[i]);	
					}
					else
					{
						System.out.println("Invalid output path or directory does not exist.\n");
						System.exit(0);
					 }
				}
				else
				{
					// unknown argument
					errOut("Unknown command line option " + args[i]);
					return false;
				}
			}
		}
		// COMMANDLINE_VER falls through into default, which does nothing, so it still returns
		// true.
		switch(type)
		{
			case ScanOperationType.COMMANDLINE_SCAN:
			{
				// Validate the type scan parameters.
				// The label is an optional parameter but if null is supplied
				// then make the label the empty string
				if(label == null) {
					// An empty label makes doScan derive the label from the output file name.
					label = "";
				}
				
				if(mfpAddress == null) {
					errOut("Missing required command line argument: ip");
				}
				
				if(fileName  == null) {
					// Only a message is written here; retVal below is still false, so usage is
					// shown.
					errOut("Using Defaults - Missing required command line argument: path/file");
				}
				
				retVal = fileName != null && mfpAddress != null;
				break;
			}
			case ScanOperationType.COMMANDLINE_REMOVE:
			{
				if(mfpAddress == null) {
					errOut("Missing required command line argument: ip");
				} else {
					retVal = true;
				}
				break;
			}
			case ScanOperationType.COMMANDLINE_VER:
			{
				retVal = true;
			}
			default:
			{
				// do nothing
			}
		}
		return retVal;
	}

	//Option value format"x1-y2" where x1 = 1024 y2=65535 & x1 < y2
    public boolean setPortRangeArg(String portRange)
    {
    	// sepPosition is -1 when there is no '-', so substring(0, -1) throws and the method
    	// returns false. Only the first '-' splits the value, so "2100-2200-1" fails to parse the
    	// upper port.
    	int sepPosition = portRange.indexOf("-");
    	try
    	{
    		lowerPort = Integer.parseInt(portRange.substring(0, sepPosition));
    		upperPort = Integer.parseInt(portRange.substring(sepPosition+1, portRange.length()));	    			
    		enablePortRange = true;
    	}
    	catch(StringIndexOutOfBoundsException ex)
    	{
    		System.err.println("Port range argument is not correct.");
    		enablePortRange = false;
    	}
    	catch(NumberFormatException ex)
    	{
    		System.err.println("Port range argument is not correct.");
    	}
    	return enablePortRange;
    }
	
	
	/**
	 * Output the usage of this application to the command line.
	 */
	public void usage() {
		System.out.println("Usage: ScanBack ip file [-lps]");
		System.out.println(" ip   IP address of the MFP that will scan the document");
		System.out.println(" file filename of the image(s) returned by the MFP");
		System.out.println(" -l   label of the ScanBack profile that appears on the MFP;");
		System.out.println("      default is the file argument passed on command line");
		System.out.println(" -p   Scan Settings property file name;");
		System.out.println("      default is DranotiaImagingToolkit.properties");
		System.out.println(" -k   port range over which scanback creates its server socket.");
		System.out.println(" -s   shortcut number for the ScanBack profile that is uploaded to the MFP");
		System.out.println(" -v   print version information.");
		
		
		System.out.println("Example Usage: ");
		System.out.println("java -jar Scanback.jar 203.0.113.10 \"c:\\temp\\My Scan.jpg\" -l \"My Icon\" -s \"3\" -p \"C:\\Temp\\settings.txt\" -k \"2100-2200\" ");
	}

	/**
	 * Execute the commands to start the application based on the command line arguments supplied.
	 * 
	 * @throws Exception This method can throw a variety of exceptions depending on
	 * any problem that may occur.
	 */
	public void go() throws Exception
	{
		// Create the ScanBack object. The member methods of this object
    	// will be used to make calls to the ScanBack infrastructure
		switch(type)
		{
			// returnCode stays -1 unless removeProfile is called, so a missing label or address is reported
			// as a failed removal.
			case ScanOperationType.COMMANDLINE_REMOVE:
			{

					ScanBack scanBack = new ScanBack();
					int returnCode = -1;
					if (label != null && label.length() > 0 && mfpAddress != null  && mfpAddress.length() > 0) {
						returnCode = scanBack.removeProfile(label, mfpAddress); 
					}
					
					if (returnCode != 0) {
						errOut("Unable to remove profile: " + label);
					}
			}
			break;
			case ScanOperationType.COMMANDLINE_SCAN: 
			{
				doScan();
			}
			break;
			case ScanOperationType.COMMANDLINE_VER: {
				printVersion();
				break;
			}
		}

	}




	/**
	 * ScanBack must be initialised from config.properties before a scan context is created.
	 * Settings are applied in layers: bundled defaults, then the ScanBack default scan set, then
	 * the user property file. Each later layer overrides the earlier ones.
	 */
	private void doScan() throws Exception{
		long contextID = 0;
		ScanContext scanContext = null;
		ScanSettings scanSettings = null;

		// Create the ScanBack object. The member methods of this object
    	// will be used to make calls to the ScanBack infrastructure.
		// intialize with the default config.properties file
		ScanBack scanBack = new ScanBack();
		ScanDataHandler handler = scanBack.getScDataHandler();
		// Resolved against the working directory, not the directory of the jar.
		String configFile = System.getProperty("user.dir") + "/config.properties";
		scanBack.initScanBack(configFile, true);
		
		// if the label is empty then pass the file name as default 
		if (label.length() == 0) {
			// Uses the bare file name, for example "c:\temp\My Scan.jpg" gives the label "My
			// Scan".
			label = stripFileName(fileName);
		}

		try
		{

			// call ScanBack to return a new ScanContextID
			contextID = scanBack.createScanContext(mfpAddress, label, fileName);

			// get the current ScanContext from the ScanContext Database
			scanContext = handler.getScanContext(contextID);

			// Initialize ScanSetting with Default settings
			// and load the user specified property file.
			ScanSettingsProperty scanProperties = new ScanSettingsProperty();
			scanProperties.loadPropertyFromMap(scanBack.getScanSet().getDefaultScanSet());  
			// A file that fails to load is only reported; the scan goes on with the settings
			// already held.
			if(propertyFileName!=null && !scanProperties.load(propertyFileName))
			{
				errOut("Failed to load properties file " + propertyFileName );
			}
			Map scanSettingsMap =scanProperties.getScanSettings();
 			try
 			{
 				// Verify that scanSettingsMap is a valid ScanSetings
 				// If a verification fails, then IllegalArguementsException is thrown
 				MFP mfp = scanContext.getMfp();
 				// Verification runs before setScanSettings, so an invalid map is never applied to
 				// the context, and no scan is started.
 				mfp.verify(scanSettingsMap);
				// get the current ScanSettings for this ScanContext
				scanSettings = scanContext.getSettings();
				scanSettings.setScanSettings(scanSettingsMap);
 			}
 			catch(IllegalArgumentException iae)
 			{
 				errOut("Propeties file have invalid scan settings.");
 				return;
 			}			
			// if there is a shortcut, pass it to settings
			if(shortcut > 0)
			{
				// 0 means no -s was given; only positive values are passed on.
				scanSettings.setProperty("shortcut", String.valueOf(shortcut));
			}
			
			//set the up and down icons
			String iconFile = scanProperties.upIconFile();
 
			// The down icon defaults to the up icon. Without an up icon, neither icon is set, even
			// if a down icon is listed.
			if (iconFile != null)
			{   
				scanContext.setIconFile(iconFile);

				String downIconFile = scanProperties.dnIconFile();
				if (downIconFile == null)
				{
					scanContext.setDownIconFile(iconFile);
				}
				else
				{
					scanContext.setDownIconFile(downIconFile);
				}
			}
    		// Must happen before startScan. Values outside the accepted range end the process
    		// inside setPortRange.
    		if (enablePortRange) {
				setPortRange(scanBack, lowerPort, upperPort);
			}
 		}
		catch(Exception e)
		{
			errOut(e.getMessage() != null ? e.getMessage() : e.toString());
	 		// The message is recorded in the .err file first, then rethrown so main prints the
	 		// stack trace.
	 		throw e;
		}
 		
		int rc = scanBack.startScan(contextID); // return code from startScan call

		if(rc != 0)
		{	
			// A non-zero return code is turned into a readable message; the process still exits
			// with status 0 afterwards.
			String err = scanBack.handleErrorCode(rc);               
			errOut(err);
		}
	}

	/* helper method to set ScanBackSettings port range */ 
	private void setPortRange(ScanBack scanBack, int lowerPort, int upperPort) {
		try {
			scanBack.getScanBackSettings().setPortRange(lowerPort, upperPort);
		} catch (IllegalArgumentException ex) {
			System.err.println(ex.getLocalizedMessage());
			System.out.println("Usage:");
			// Any IllegalArgumentException from the settings stops the process with exit status 0,
			// so no scan starts.
			System.out.println("The lower port value and the upper port value should lies between 1024 to 65535");
			System.out.println("and upper port value should be greater than lower port value.");					                    
			System.exit(0);
		}
	}

	/**
	 * Sets the output file from a directory and a file name.
	 * @param path the output directory
	 * @param filename the file name inside the directory
	 */
	public void setOutputFile(String path, String filename) {
		// An empty or null path leaves fileName unchanged. Otherwise a '/' is added if needed, so
		// "c:\temp" plus "a.jpg" gives "c:\temp/a.jpg". If the check fails, it throws and fileName
		// keeps its old value.
		if (path == null || path.length() == 0) return;
		if (!path.endsWith("/") && !path.endsWith("\\"))
		{
			path +=  "/";
		}
		filename = path + filename;
		if (!ScanBack.checkFileName(filename)) 
		{
    		throw new IllegalArgumentException("Invalid directory.");
     	}
		fileName = filename;
	}
	
	/**
	 * The first class path entry is taken as the jar, which holds only when run with java -jar.
	 * Any failure is printed as a stack trace and not thrown.
	 */
	public void printVersion() {
		// Get Jar filename.
		String jarFileName = System.getProperty("java.class.path").split(System.getProperty("path.separator"))[0];
		Manifest mf = null;

		try {
			// Get Manifest file.
			JarFile jarFile = new JarFile(jarFileName);
			mf = jarFile.getManifest();
			jarFile.close();

			// Get Manifest attributes.
			Attributes attribs = mf.getAttributes("com/dranotia/app");

			// Print the version of this class
			System.out.println("Scanback version: " + attribs.getValue("Specification-Version"));

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Assigns the parameter value to the member variable mfpAddress
	 * @param ip The value for the IP address of the target MFP
	 */
	public void setIp(String ip)
	{
		mfpAddress = ip;
	}


	/**
	 * Assigns the parameter filename to the member variable fileName
	 * @param filename is the name of the file to be created when the machine returns
	 *        the image.
	 */
	public void setFileName(String filename)
	{
		fileName = filename;
	}


	/**
	 * assigns the parameter label to the member variable label
	 * @param label is the label you use to describe this ScanBack Profile
	 */
	public void setLabel(String label)
	{
		this.label = label;
	}

	/**
	 * assigns the parameter file name to the member variable propertyFileName
	 * @param propFileName is name of the scan settings property file
	 */
	public void setPropFileName(String propFileName)
	{
		propertyFileName = propFileName;
	}

	/**
	 * parses the parameter and assigns it to the member variable shortcut
	 * @param shortcut is the shortcut for your scan-to-profile
	 */
	public void setShortcut(String shortcut)
	{
		try
		{
			// A non-integer value ends the process with exit status 0.
			this.shortcut = Integer.parseInt(shortcut);
		}
		catch(NumberFormatException ex)
		{
			System.err.println("shortcut is not integer");
			System.exit(0);
		}

	}
	/**
	 * Strips off the directory and extention of the supplied filename
	 * so that it can be used as the default label of the ScanBack profile.
	 * @param in is A full pathname to the file to edit.
	 */
	private String stripFileName(String in){
		// Example: for "c:\temp\My Scan.jpg", ndx1 = 8 (after the last '\') and ndx2 = 15 (the
		// '.'), giving "My Scan". A '.' that appears only in the directory part is ignored, and
		// the rest of the string is used.
		int ndx1 = 0, tmp=0, ndx2 = 0;
		//Find the first character of the filename by comparing the last backslash (\)
		//with the last forward slash (/)
		ndx1 = in.lastIndexOf("\\") + 1;
		tmp = in.lastIndexOf("/") + 1;
		ndx1 = ndx1 > tmp ? ndx1 : tmp;

		//Find the last character of the filename
		//The filename may not have an extension. If no period (.) is found
		//after the directory part then the last character is the length of the string
		ndx2 = (in.lastIndexOf(".") < ndx1) ? in.length() : in.lastIndexOf(".");

		//Extract the filename from the string
		return in.substring(ndx1, ndx2);
	}

	/**
	 * Begins the process of the ScanBack application
	 * 
	 * @param args Command line arguments
	 */
	public static void main(String[] args)
	{
		// Create the main object of this class. We will use this object
		// to parse the command line arguments before we begin with the actual
		// scan. 

		ScanBackApp app = new ScanBackApp();

		// a single argument is only accepted to view the version
		if(args.length == 1 && !args[0].equalsIgnoreCase("-v")) {
			// Exactly one argument other than -v (in any case) shows usage. With no arguments,
			// parseCommandLine fails for the missing address. Every path exits with status 0.
			app.usage();
			return;
		}
		
		// parse the command line looking for the various options
		if(!app.parseCommandLine(args))
		{
			app.usage();
		}
		else
		{
			// command line accepted so now we do the scan
			try
			{
				app.go();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		// get out of the app indicating that everything is good
		System.exit(0);
	}


	/**
	 * The target is the output file name with spaces replaced by '_' plus ".err", or
	 * "scanback.err" if no file is set. Each call overwrites the file, so it keeps only the last
	 * message. The text reaches stderr only if the file write succeeded.
	 */
	private void errOut(String err)
	{
		String outputFileName = null;
		if(fileName!= null)
		{
		  outputFileName  = fileName.replaceAll(" ", "_");
		}
		else
		{
			outputFileName = "scanback";
		}
		String errFileName = outputFileName + ".err";
		File errFile = new File(errFileName);
		try
		{
			if(!errFile.exists())
			{
				errFile.createNewFile();

			}

			FileOutputStream errStream = new FileOutputStream(errFile);

			// Error output
			errStream.write(err.getBytes());

			System.err.println(err);

			errStream.flush();
			errStream.close();

		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
