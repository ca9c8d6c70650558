/*
 * Stand-in for the maker's secure transport (LST), which cannot be had: what a context is made
 * from. The credentials travel to the device but are not checked there.
 */
package com.dranotia.lst.context;

public class LSTParameters
{
    final int appID;
    final int cipherID;
    final int transporterID;
    final String address;
    String username = "";
    String password = "";
    String pin = "";
    String realm = "";

    public LSTParameters(int appID, int cipherID, int transporterID, String address)
    {
        this.appID = appID;
        this.cipherID = cipherID;
        this.transporterID = transporterID;
        this.address = address;
    }

    public void setAccessControlParameters(String username, String password, String pin, String realm)
    {
        this.username = username;
        this.password = password;
        this.pin = pin;
        this.realm = realm;
    }

    /** The same device, application and user. */
    boolean matches(LSTParameters other)
    {
        return appID == other.appID && cipherID == other.cipherID
            && transporterID == other.transporterID && address.equals(other.address)
            && username.equals(other.username);
    }
}
