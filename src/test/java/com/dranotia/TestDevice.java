/*
 * Helpers for tests against MfpStandIn. They write numbered page files into a temporary directory
 * and start a device on a given loopback address with them, create temp directories, let tests
 * catch System.exit, and search the device log.
 */
package com.dranotia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import standin.MfpStandIn;

/**
 * Starts the MFP stand-in for a test on a loopback address of its own, with pages to scan.
 */
public class TestDevice
{
    /** The bytes of page n, as the stand-in sends them. */
    public static byte[] page(int n)
    {
        // Each page's bytes are distinct text, so a test can tell which page reached which file by
        // comparing with page(n).
        return ("page " + n + " of the glass").getBytes();
    }

    public static MfpStandIn start(String address, int family, int pages, String[] customSizes) throws IOException
    {
        File dir = tempDir();
        List files = new Vector();
        // Pages are numbered from 1 to match page(n); zero pages gives an empty file list.
        for (int n = 1; n <= pages; n++)
        {
            File file = new File(dir, "page" + n + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            out.write(page(n));
            out.close();
            files.add(file.getPath());
        }
        MfpStandIn device = new MfpStandIn(address, family, files, Arrays.asList(customSizes));
        device.start();
        return device;
    }

    public static File tempDir() throws IOException
    {
        File dir = Files.createTempDirectory("scanback").toFile();
        dir.deleteOnExit();
        return dir;
    }

    /** From now on System.exit throws a SecurityException "exit status"; allowExit undoes it. */
    public static void trapExit()
    {
        System.setSecurityManager(new SecurityManager()
        {
            // Every other permission check passes, so only exit is trapped.
            public void checkPermission(Permission perm) { }

            public void checkExit(int status)
            {
                // The status goes into the message, for example "exit 1", so a test can check
                // which code was used.
                throw new SecurityException("exit " + status);
            }
        });
    }

    public static void allowExit()
    {
        System.setSecurityManager(null);
    }

    /** The log line that starts with the given text, or null. */
    public static String logged(MfpStandIn device, String start)
    {
        Object[] lines = device.log.toArray();
        // The search runs from the newest line back, so the latest match is returned.
        for (int i = lines.length - 1; i >= 0; i--)
        {
            if (((String) lines[i]).startsWith(start)) return (String) lines[i];
        }
        return null;
    }
}
