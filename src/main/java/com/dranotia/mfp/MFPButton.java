/*
 * Holds one welcome-screen button as the fields that MFPButtons reads from and writes to the
 * device's map. A button is built in one of three ways: for a profile from an icon, for a built-in
 * operation by type name, or from a device element. Fields left at "", 0 or false count as absent,
 * and MFPButtons.toMapElem does not send them.
 */
package com.dranotia.mfp;

import com.dranotia.core.Element;

import java.io.IOException;
import java.util.Enumeration;

public class MFPButton
{
    /**
     * These defaults act as absent markers: toMapElem skips empty strings and a zero shortcut.
     */
    protected String  buttonType  = "";
    protected String  appIconText = "";
    protected String  appIconUp   = "";
    protected int     shortcutNumber = 0;
    protected String  profileName = "";
    protected boolean defaultOperation = false;

    /**
     * Profile buttons get type Profile, the icon label and the encoded image; if encoding throws
     * IOException, the trace is printed and appIconUp stays empty, so no image key is sent.
     */
    public MFPButton(MFPIcon icon, String profile)
    {
        buttonType = "Profile";
        appIconText = icon.getLabel();
        try
        {
            appIconUp = icon.encodeImageUp();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        profileName = profile;
    }

    /**
     * Used for the built-in Copy, Fax, Scan and Profiles buttons; only the type and the default
     * flag are set.
     */
    public MFPButton(String type, boolean def)
    {
        buttonType = type;
        defaultOperation = def;
    }
    
    public MFPButton(Element buttonRaw)
    {
        String child = "";
        // Walks the names the element actually has; unknown names are ignored and missing ones
        // keep their defaults, so a partial element still yields a button.
        Enumeration e = buttonRaw.getChildNames();
        while(e.hasMoreElements())
        {
            child = (String)e.nextElement();
            if (child.equals("buttonType"))
            {
                buttonType = buttonRaw.getChild("buttonType").stringValue();
            }
            else if (child.equals("appIconText"))
            {
                appIconText = buttonRaw.getChild("appIconText").stringValue();
            }
            else if (child.equals("appIconUp"))
            {
                appIconUp = buttonRaw.getChild("appIconUp").stringValue();
            }
            else if (child.equals("shortcutNumber"))
            {
                shortcutNumber = buttonRaw.getChild("shortcutNumber").intValue();
            }
            else if (child.equals("profileName"))
            {
                profileName = buttonRaw.getChild("profileName").stringValue();
            }
            else if (child.equals("default"))
            {
                // The device key "default" maps to defaultOperation.
                defaultOperation = buttonRaw.getChild("default").booleanValue();
            }
        }
    }

    public String getAppIconText()
    {
        return appIconText;
    }

    public void setAppIconText(String appIconText)
    {
        this.appIconText = appIconText;
    }

    public String getAppIconUp()
    {
        return appIconUp;
    }

    public void setAppIconUp(String appIconUp)
    {
        this.appIconUp = appIconUp;
    }

    public String getButtonType()
    {
        return buttonType;
    }

    public void setButtonType(String buttonType)
    {
        this.buttonType = buttonType;
    }

    public boolean isDefaultOperation()
    {
        return defaultOperation;
    }

    public void setDefaultOperation(boolean defaultOperation)
    {
        this.defaultOperation = defaultOperation;
    }

    public String getProfileName()
    {
        return profileName;
    }

    public void setProfileName(String profileName)
    {
        this.profileName = profileName;
    }

    public int getShortcutNumber()
    {
        return shortcutNumber;
    }

    public void setShortcutNumber(int shortcutNumber)
    {
        this.shortcutNumber = shortcutNumber;
    }

}
