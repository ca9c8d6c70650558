package com.dranotia.app;

import com.dranotia.mfp.PortRange;

import java.io.Serializable;

/** 
* Settings int the ScanBackSettings class has 2 purposes: 
* 1) To hold global ScanBack settings
* 2) Provide a default for a new ScanContext to stick in ScanContext Database so
* that ScanBack can detect its changed.
* Note: Serveral settings here are used to define ScanBack serverSetup object. 
*/

public class ScanBackSettings implements Serializable
{
    /**
     * Instances are serialized; field changes that break the stored form need a new value here.
     */
    private static final long serialVersionUID = 1L;
    
    /* firstAvailShortcut:
     * If true, ScanBack will attempt to use the firstAvailable shortcut for a new profile
     * If false and an explicitl shortcut is supplied, ScanBack will use that shortcut
     */	
    private boolean firstAvailShortcut;

    /**
     * singlePort:
     * If true user specifies port to be used by ScanBack to create
     * ServerSocketChannel, otherwise user do not specify, ScanBack would
     * arbiitrarily assigned a port.
     */
    private boolean singlePort;

    /**
     * portRange is used by ScanBack
     */
    private PortRange portRange;

    /* are we running in Command Line Mode or not */
    private boolean cmdLine;


    /**
     * Defines the range where a shortcut can be assigned.
     */
    private int minShortcut;
    private int maxShortcut;

    /* defaultPort:
     * Default port to listen for traffic from the guest
     */
    private int defaultPort;

    /* Number of times to retry receive Service Event message */
    private int numberOfRetry;
    
    /* we run ScanBack in cluster mode */ 
     private boolean isCluster;
     /**
      * ScanBack running on ip address in a cluster
      */
     private String clusterAddr;
     
    /* Do we use a database or Internet Address database */
    private boolean applyDataBase;
     
    /* Database Internet address - used in config file loading */
    private String databaseIP;
    /* Database Path */
    private String databaseSourcePath;
    /* Port */
    private int databasePort;
    /* Database account */
    private String databaseUser;
    private String databasePassword;

     /**
      * Flag used  to signal whether changes for unreachable profiles is active
      */
     private boolean unreachableProfileActive;

    /**
     * By default shortcuts run 1..16535, with 10 retries, listen port 9750 and database port 3050.
     * cmdLine is false, and the address and path strings start out null.
     */
    public ScanBackSettings()
    {
        maxShortcut = 16535;
        minShortcut = 1;
        numberOfRetry = 10;
        singlePort = false;
        portRange = new PortRange();

        firstAvailShortcut = true; // default behaviour is to assign shortcut
        isCluster = false;

        defaultPort=9750;
        applyDataBase = false;
        databasePort = 3050;
        unreachableProfileActive = false;
 
    }
    
    /**
     * Method that returns portRange object
     * @return portRange object
     */
    public PortRange getPortRange() {
        // Returns the held object itself, so changes made through it affect these settings.
        return portRange;
    }

    /**
     * Method sets portRange
     *
     * @param lowerPort
     * @param upperPort
     */
    public void setPortRange(int lowerPort, int upperPort) {
        // Changes the existing PortRange in place, so holders of getPortRange() see the new
        // bounds.
        portRange.setPortRange(lowerPort, upperPort);
    }

    /** 
     * Flag to determine if ScanBack should use the first available 
     * Shortcut for ScanBack profiles.
     */				
    public boolean isFirstAvailShortcut() {
        return firstAvailShortcut;
    }
    /** 
     * Sets flag to determine if ScanBack should use the first available 
     * Shortcut for ScanBack profiles.
     */
    public void setFirstAvailShortcut(boolean firstAvailShortcut) {
        this.firstAvailShortcut = firstAvailShortcut;
    }

    /**
     * Gets the default port.
     * @return gets the defaultPort.
     */
    public int getDefaultPort() {
        return defaultPort;
    }

    /**
     * Sets the default port.
     */	
    public void setDefaultPort(int defaultPort) {
        this.defaultPort = defaultPort;
    }

    public int getMaxShortcut() {
        return maxShortcut;
    }
    
    public void setMaxShortcut(int maxShortcut) {
        this.maxShortcut = maxShortcut;
    }

    public int getMinShortcut() {
        return minShortcut;
    }
    
    public void setMinShortcut(int minShortcut) {
        this.minShortcut = minShortcut;
    }

    /**
	 * Set number of time to retry API call to MFP if it fails due to congestion or network errors.
	 * @param numberOfRetry = number of times to retry
	 */	
    public void setNumberOfRetry(int numberOfRetry) {
		this.numberOfRetry = numberOfRetry;
	}
	
    /**
    * Get number of time to retry API call to Imp/MFP if it fails due to congestion or network errors.
    * @return num = number of times to retry
    */
	public int getNumberOfRetry() {
		return numberOfRetry;
	}

    /**
     * a Flag: if true, ScanBack uses single port to create serverSocketChannel 
     * otherwise, ScanBack will arbitrarily assigned a port 
     */				
    public boolean isSinglePort() {
        return singlePort;
    }

    /**
     * Sets the single port flag.
     */			
    public void setSinglePort(boolean singlePort) {
        this.singlePort = singlePort;
    }
    
    /**
    * Flag to signal whether ScanBack is running in a cluster environment
    */
    public boolean isCluster() {
        return isCluster;
    }
    
    /**
    * Set whether ScanBack is running in a cluster environment
    */
    public void setCluster(boolean isClusterEnabled) {
        this.isCluster = isClusterEnabled;
    }
    
    /**
    * Get the local host address that ScanBack is running at
    */
     public String getClusterAddr() {
         return clusterAddr;
     }
    /**
    * Set the local host address that ScanBack is running at
    */
     public void setClusterAddr(String clusterAddr) {
         this.clusterAddr = clusterAddr;
     }

    /**
    * Get the database IP host address
    */
     public String getDatabaseIP() {
         return databaseIP;
     }
    /**
    * Set the database IP host address
    */
     public void setDatabaseIP(String hostIP) {
        databaseIP = hostIP;
    }

    /**
    * Gets the database source path
    */
     public String getDatabaseSourcePath() {
         return databaseSourcePath;
     }
    /**
    * Set the database source path
    */
     public void setDatabaseSourcePath(String hostSourcePath) {
        databaseSourcePath = hostSourcePath;
    }

    /**
    * Gets the database port
    */
     public int getDatabasePort() {
         return databasePort;
     }
    /**
    * Set the database port
    */
     public void setDatabasePort(int hostPort) {
        databasePort = hostPort;
    }

    /**
    * Gets the database account's user name
    */
     public String getDatabaseUser() {
         return databaseUser;
     }
    /**
    * Set the database account's user name
    */
     public void setDatabaseUser(String user) {
        databaseUser = user;
    }

    /**
    * Gets the database account's password
    */
     public String getDatabasePassword() {
         return databasePassword;
     }
    /**
    * Set the database account's password
    */
     public void setDatabasePassword(String password) {
        databasePassword = password;
    }

    /*
     * Set portRange
     * @param portRange port Range object
     */
    public void setPortRange(PortRange portRange) {
        // Replaces the reference; objects obtained earlier from getPortRange() are no longer
        // linked to these settings.
        this.portRange = portRange;
    }

    /*
     * Get cmdLine
     * @return whether running in command line mode or not command line mode
     */
    public boolean isCmdLine() {
        return cmdLine;
    }

    /**
     * Set cmdLine
     * @param cmdLine whether in command line mode or not
     */
    public void setCmdLine(boolean cmdLine) {
        this.cmdLine = cmdLine;
    }

    /**
    * Flag whether we use a data base or not 
    */
    public boolean isApplyDataBase() {
        return applyDataBase;
    }

   /**
    * Set Flag whether to use a data base or not 
    */
   public void setApplyDataBase(boolean applyDataBase) {
       this.applyDataBase = applyDataBase;
   }

     /**
     * Return flag to indicate is changes for unreachable profiles is active
     * @return  the value of unreachableProfileActive
     */
     public boolean isUnreachableProfileActive() {
         return unreachableProfileActive;
     }
     
    /**
     * Set or unset the flag for unreachable profiles active.
     * This flag indicate whether changes to unreachable profiles
     * are to be made when a change is made to scanbackSettings active.
     */
     public void setUnreachableProfileActive(boolean makeActive) {
         unreachableProfileActive = makeActive;
     }

}
