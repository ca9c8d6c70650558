/*
 * Checks that -v prints the version held in the built jar's manifest: java.class.path is pointed
 * at target/scanback.jar while go runs, and the captured standard output is compared with the
 * project.version system property. Both the class path and System.out are put back in finally,
 * whatever go does.
 */
package com.dranotia.app;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs after the jar is built: -v reads the version from the jar's manifest.
 */
public class VersionIT
{
    @Test
    public void versionComesFromTheManifest() throws Exception
    {
        String classPath = System.getProperty("java.class.path");
        PrintStream out = System.out;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setProperty("java.class.path", "target/scanback.jar");
        System.setOut(new PrintStream(text, true));
        try
        {
            ScanBackApp app = new ScanBackApp();
            app.parseCommandLine(new String[] { "-v" });
            app.go();
        }
        finally
        {
            System.setOut(out);
            System.setProperty("java.class.path", classPath);
        }
        assertEquals("Scanback version: " + System.getProperty("project.version"), text.toString().trim());
    }
}
