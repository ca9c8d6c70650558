package com.dranotia.app;

/**
   This class includes list of scanInfo data elements.
 */
public class ScanInfo
{

    //ContextID of the scan context
    private long contextID;

    //Profile/Activity name
    private String profileName;

    //IP Address of the target device
    private String mfpIPAddress;

    //Complete path of the of the file location where the scan image is stored.
    private String outputLocation;

    /**
     * Creates new ScanInfo class
     * @param contextId ContextId of the profile
     * @param profileName Name of the profile
     * @param ipAddress IP of the target device
     * @param outputLoc output location of scan image
     */

    public ScanInfo(long contextId, String profileName, String ipAddress, String outputLoc)
    {
        // Values are stored as given, with no null or format check. There are no setters, so they
        // are fixed after construction.
        this.contextID = contextId;
        this.profileName = profileName;
        this.mfpIPAddress = ipAddress;
        outputLocation = outputLoc;
    }

    /**
     * gets ContextID of the scanbackActivity
     * @return contextID contextId of the scanbackActivity
     */
    public long getContextID()
    {
        return contextID;
    }
    /**
     * gets IP address of the target device
     * @return mfpIPAddress IP address of the target device
     */
    public String getMfpIPAddress()
    {
        return mfpIPAddress;
    }
    /**
     * gets Output location of the scanned image.
     * @return outputLocation output location of the scanned image
     */
    public String getOutputLocation()
    {
        return outputLocation;
    }
    /**
     * gets Profile name of the scanbackActivity
     * @return profileName profile name/activity name
     */
    public String getProfileName()
    {
        return profileName;
    }
}
