/*
 * Converts the device's welcome-screen map to an ordered list of MFPButton and back, and edits
 * that list. The map holds buttonCount and entries Position1 to PositionN; when no count is
 * present, the list starts from four built-in buttons. toMapElem renumbers positions from list
 * order, so adding appends at the end and removing shifts later buttons up one place.
 */
package com.dranotia.mfp;

import com.dranotia.core.Element;
import com.dranotia.core.MapElem;
import com.dranotia.core.NoSuchElementException;

import java.util.ArrayList;
import java.util.Iterator;

public class MFPButtons
{
    /**
     * List order is screen order; Position1 is index 0.
     */
    private ArrayList buttonList;
    
    private ArrayList getDefaultMaconScreen()
    {
        ArrayList l = new ArrayList();
        l.add(new MFPButton("Copy", true));
        l.add(new MFPButton("Fax", true));
        l.add(new MFPButton("Scan", true));
        l.add(new MFPButton("Profiles", true));
        return l;
    }

    public MFPButtons(Element buttonsRaw)
    {
        Element child = null;
        Element buttonCount = null;
        try
        {
            // A missing count is caught and leaves buttonCount null, which selects the default
            // list.
            buttonCount = buttonsRaw.getChild("buttonCount");
        }
        catch (NoSuchElementException nsee) {
            
        }
        if (buttonCount != null)
        {
            buttonList = new ArrayList();
            int count = buttonCount.intValue();
            // Positions run from 1 to the count; the first missing or unreadable entry ends the
            // loop and keeps the buttons read so far, e.g. count 5 with Position3 absent gives two
            // buttons.
            for (int ndx = 1; ndx <= count; ndx++)
            {
                try
                {
                    child = buttonsRaw.getChild("Position" + ndx);
                    buttonList.add(new MFPButton(child));
                }
                catch (Exception e)
                {
                    break;
                }
            }
        }
        else
        {
            buttonList = getDefaultMaconScreen();
        }
    }
    
    public MapElem toMapElem()
    {
        MapElem buttons = new MapElem();
        MapElem button  = null;
        MFPButton b = null;
        
        buttons.add("buttonCount", buttonList.size());
        int ndx = 0;
        for (Iterator iter = buttonList.iterator(); iter.hasNext();)
        {
            b = (MFPButton)iter.next();
            button = new MapElem();
            
            button.add("buttonType", b.getButtonType());

            if (!b.getAppIconText().equals(""))
                button.add("appIconText", b.getAppIconText());
            if (!b.getAppIconUp().equals(""))
                button.add("appIconUp", b.getAppIconUp());
            if (b.getShortcutNumber() != 0)
                button.add("shortcutNumber", b.getShortcutNumber());
            if (!b.getProfileName().equals(""))
                button.add("profileName", b.getProfileName());
            // Only Copy buttons carry the default key, whatever defaultOperation holds for the
            // others.
            if (b.getButtonType().equals("Copy"))
                button.add("default", b.isDefaultOperation());
            
            // Pre-increment numbers the first entry Position1.
            buttons.add("Position" + ++ndx, button);
        }
        
        return buttons;
    }

    public boolean addButton(MFPIcon icon, String profile)
    {
        // The screen holds at most nine buttons: with eight present one more is added, and with
        // nine the call returns false and leaves the list unchanged.
        if (buttonList.size() < 9)
        {
           buttonList.add(new MFPButton(icon, profile));
           return true;
        }
        return false;
    }
    
    public boolean removeButton(String name)
    {
        boolean deletedIt = false;
        for (Iterator iter = buttonList.iterator(); iter.hasNext();)
        {
            MFPButton b = (MFPButton)iter.next();
            // Only the first button with that profile name is removed. Buttons without a profile
            // hold an empty string, so an empty name removes the first of those.
            if (b.getProfileName().equals(name))
            {
                iter.remove();
                deletedIt = true;
                break;
            }
        }
        return deletedIt;
    }
}
