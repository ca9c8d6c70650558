package com.dranotia.data;

import java.io.Serializable;

/**
 * Per-job data: device, profile, settings, output file name, listener port, context id,
 * destination IP and icon files.
 */
public class ScanContext implements Serializable
{
    /**
     * Keep this fixed across compatible field changes, or contexts serialized earlier fail to load
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 3844557632102324092L;

    private MFP mfp;

    private String profileName;

    private String outputFileName;

    private ScanSettings settings;

    private int listenerPort;

    private long contextID;

    private String iconFile;

    private String downIconFile;

    private String destIP;

    /**
     * Gets destination address, IP address of the where to send scan job data
     *
     * @return destIP
     */
    public String getDestIP() {
        return destIP;
    }


    /**
     * Sets destination IP address, IP address of the where to send scan job data
     * 
     * @param destIP The destIP to set.
     */
    public void setDestIP(String destIP) {
        this.destIP = destIP;
    }


    /**
     * Get down icon image file
     *
     * @return downIconFile
     */
    public String getDownIconFile() {
        return downIconFile;
    }


    /**
     * Sets down icon image file
     * 
     * @param downIconFile The downIconFile to set.
     */
    public void setDownIconFile(String downIconFile) {
        this.downIconFile = downIconFile;
    }


    /**
     * Get up icon image file
     *
     * @return iconFile
     */
    public String getIconFile() {
        return iconFile;
    }


    /**
     * Sets object icon image file
     * 
     * @param iconFile The iconFile to set.
     */
    public void setIconFile(String iconFile) {
        this.iconFile = iconFile;
    }


    public ScanContext()
    {

    }

    /**
     * Leaves settings, output name, destination IP and icon files null, and listenerPort and
     * contextID at 0, until they are set.
     */
    public ScanContext(String profileName, MFP mfp)
    {
        this.profileName = profileName;
        this.mfp = mfp;
    }

    public MFP getMfp()
    {
        return mfp;
    }

    public String getOutputFileName()
    {
        return outputFileName;
    }

    public String getProfileName()
    {
        return profileName;
    }

    public ScanSettings getSettings()
    {
        return settings;
    }

    public int getListenerPort()
    {
        return listenerPort;
    }

    public void setListenerPort(int listenerPort)
    {
        this.listenerPort = listenerPort;
    }

    public void setContextID(long contextID)
    {
        this.contextID = contextID;
    }

    public void setOutputFileName(String outputFileName)
    {
        this.outputFileName = outputFileName;
    }

    public long getContextID()
    {
        return contextID;
    }

    public void setSettings(ScanSettings settings)
    {
        this.settings = settings;
    }

    public void setProfileName(String profileName)
    {
        this.profileName = profileName;
    }

    public void setMFP(MFP mfp)
    {
        this.mfp = mfp;

    }

}
