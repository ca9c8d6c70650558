/*
 * Edits the device's welcome-screen button list in three steps: read it, change it in memory,
 * write it back. Each step opens a CoreSessionProxy session and calls the CallMethod rule on
 * DOSettings with the key DOSettings.WelcomeScreen.buttons. The buttons field carries the list
 * between the steps: getMaconWelcomeScreen replaces it, MFPButtons adds or removes an entry, and
 * setMaconWelcomeScreen serializes it, so a write must follow a successful read. Adding and
 * removing both run inside an MFPSemaphore on the address and stop at the first step that fails.
 */
package com.dranotia.mfp;

import com.dranotia.core.Element;
import com.dranotia.core.ListElem;
import com.dranotia.core.NullElem;
import com.dranotia.coreproxy.CoreSessionProxy;

public class LegacyWelcomeScreen implements WelcomeScreen
{
    private MFPButtons buttons;
    
    @Override
    public boolean uploadIcon(String address, MFPIcon icon, String profileName, String label)
    {
        return addButtonToMacon(icon, address, profileName);
    }

    @Override
    public boolean removeIcon(String address, String profile)
    {
        return removeButtonFromMacon(address, profile);
    }

    public boolean addButtonToMacon(MFPIcon icon, String address, String profileName)
    {
        boolean rc = true;

        MFPSemaphore semaphore = new MFPSemaphore(1, address);
        // Without the system profile the screen is not ours to change.
        if (!semaphore.add())
            return false;

        rc = getMaconWelcomeScreen(address);
        if (rc)
        {
            // Fails when the list already holds nine buttons, and then nothing is written back.
            rc = buttons.addButton(icon, profileName);
        }
        
        if (rc)
        {
            rc = setMaconWelcomeScreen(address);
        }
        // Reached whatever the outcome of the read, change and write, so a failed step still
        // releases the semaphore.
        semaphore.remove();

        return rc;
    }

    protected boolean setMaconWelcomeScreen(String mfpAddress)
    {
        CoreSessionProxy core;
        boolean success = true;
        
        try
        {
            core = new CoreSessionProxy(mfpAddress);
            try
            {
                ListElem params = new ListElem();
                params.add("DOSettings.WelcomeScreen.buttons");
                params.add(buttons.toMapElem());
                callMethod(core, "DOSettings", "setvalue", params);
            }
            finally
            {
                // Released in finally so the session ends even if the call throws; any exception
                // is printed and turns into false.
                core.releaseSession();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            success = false;
        }
        
        return success;
    }
    
    protected boolean getMaconWelcomeScreen(String address)
    {
        Element result = null;
        CoreSessionProxy core;
        boolean success = true;

        try
        {
            core = new CoreSessionProxy(address);
            try
            {
                ListElem params = new ListElem();
                params.add("DOSettings.WelcomeScreen.buttons");
                result = callMethod(core, "DOSettings", "getvalue", params);
                // Replaces the previous list. If the call fails before this line, buttons keeps
                // its old value, but success is false, so callers skip the change.
                buttons = new MFPButtons(result);
            }
            finally
            {
                core.releaseSession();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            success = false;
        }
        
        return success;
    }

    public boolean removeButtonFromMacon(String address, String name)
    {
        boolean rc = true;
        MFPSemaphore semaphore = new MFPSemaphore(1, address);
        // Without the system profile the screen is not ours to change.
        if (!semaphore.add())
            return false;

        rc = getMaconWelcomeScreen(address);
        if (rc)
        {
            // False when no button carries that profile name, which skips the write.
            rc = buttons.removeButton(name);
        }
        
        if (rc)
        {
            rc = setMaconWelcomeScreen(address);
        }
        semaphore.remove();

        return rc;
    }

    private Element callMethod(CoreSessionProxy core, String object,
            String method, ListElem p)
    {
        ListElem params = new ListElem();
        params.add(object);
        params.add(method);
        // Arguments are the object name, the method name, then the children of p, e.g. DOSettings,
        // getvalue and the key.
        params.addChildren(p);
        Element result = core.callRule("CallMethod", params);

        if (result == null)
        {
            // A null reply becomes NullElem, so MFPButtons always receives an element.
            result = NullElem.getInstance();
        }

        return result;
    }
}
