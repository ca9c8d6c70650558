/*
 * Implements WelcomeScreen by adding and removing an application-controlled button on a device's
 * operator-panel welcome screen, keyed by profile name. Each operation opens a CoreSessionProxy
 * session to the address, sends a CallMethod rule naming printer.operatorPanel.welcomeScreen, the
 * method and one parameter map, and releases the session in a finally block. Failures are logged
 * and returned as false. The label argument of uploadIcon is not passed on; the button text comes
 * from the icon itself.
 */
package com.dranotia.mfp;

import com.dranotia.core.BinaryElem;
import com.dranotia.core.Element;
import com.dranotia.core.ListElem;
import com.dranotia.core.MapElem;
import com.dranotia.core.NullElem;
import com.dranotia.core.StringElem;
import com.dranotia.coreproxy.CoreSessionProxy;

public class AdvancedWelcomeScreen implements WelcomeScreen
{
    @Override
    public boolean uploadIcon(String address, MFPIcon icon, String profileName,
                              String label)
    {
      return addAppControlledIcon(address, icon, profileName);
    }

    @Override
    public boolean removeIcon(String address, String profile)
    {
      return removeAppControlledIcon(address, profile);
    }

    /**
     * Returns false if opening the session or the call throws. The returned result is not
     * inspected.
     */
    public boolean removeAppControlledIcon(String address, String profileName)
    {
      boolean success = true;

      try
      {
        CoreSessionProxy core =  new CoreSessionProxy(address);

        try
        {
          //construct the parameters
          ListElem params = new ListElem();
          MapElem buttonDef = new MapElem();
          buttonDef.addChild("profileName", new StringElem(profileName));

          params.add(buttonDef);

          // make the call to remove the button
          callMethod(core, "printer.operatorPanel.welcomeScreen", "removeAppControlled", params);
        } finally
        {
          core.releaseSession();
        }
      } catch (Exception e)
      {
        e.printStackTrace();
        success = false;
      }

      return success;
    }

    protected boolean addAppControlledIcon(String address, MFPIcon icon, String profileName)
    {
      boolean success = true;

      try
      {
        CoreSessionProxy core =  new CoreSessionProxy(address);

        try
        {
          //construct the parameters
          BinaryElem upIcon = new BinaryElem(icon.encodeImageUp());
          BinaryElem dnIcon = new BinaryElem(icon.encodeImageDn());

          ListElem params = new ListElem();
          MapElem buttonDef = new MapElem();
          // Buttons added here are sent with persist false and a fixed text box of 85 by 55 at x
          // 35, y 0.
          buttonDef.add("persist", false);
          buttonDef.add("profileName", profileName);
          buttonDef.add("upIcon", upIcon);
          buttonDef.add("downIcon", dnIcon);
          buttonDef.add("iconText", icon.getLabel());
          buttonDef.add("textBounds", new MapElem().add("x", 35).add("y", 0).add(
              "width", 85).add("height", 55));
          params.add(buttonDef);

          // make the call to add the button
          callMethod(core, "printer.operatorPanel.welcomeScreen", "addAppControlled", params);
        } finally
        {
          core.releaseSession();
        }
      } catch (Exception e)
      {
        e.printStackTrace();
        success = false;
      }

      return success;
    }

    /**
     * Builds the rule parameters as object, method, then the caller's entries, and turns a null
     * result into the NullElem singleton so this method never returns null.
     */
    Element callMethod(CoreSessionProxy core, String object, String method,
                       ListElem p)
    {
      ListElem params = new ListElem();
      params.add(object);
      params.add(method);
      params.addChildren(p);

      Element result = core.callRule("CallMethod", params);

      if (result == null)
      {
        result = NullElem.getInstance();
      }

      return result;
    }
}
