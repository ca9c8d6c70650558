package com.dranotia.mfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranotia.TestDevice;
import com.dranotia.data.MFP;
import com.dranotia.data.ScanContext;
import com.dranotia.data.ScanSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

import standin.MfpStandIn;

/**
 * The rules a scan rests on: the settings a device accepts, the output name, the image stream and
 * the device's HTTP answers.
 */
public class DeviceRulesTest
{
    /**
     * Reduces verify to a value the assertions can compare: null when the settings pass, otherwise
     * the message of the IllegalArgumentException; any other exception is not caught and fails the
     * test.
     */
    private static String refusal(MFP mfp, Map settings)
    {
        try
        {
            mfp.verify(settings);
            return null;
        }
        catch (IllegalArgumentException e)
        {
            return e.getMessage();
        }
    }

    @Test
    public void verifyRefusesWhatTheDeviceCannotDo()
    {
        // The second constructor argument decides what verify allows: the settings refused below
        // for their custom paper size pass for an MFP built with 13 at the end of this test.
        MFP mfp = new MFP("127.0.0.1", 5);
        Map settings = new HashMap();
        settings.put("resolution", "300");
        settings.put("fileType", "jpeg");
        settings.put("compression", "JPEG");
        settings.put("shortcut", "0");
        settings.put("jpegQuality", "90");
        // A set that passes; every later step changes one or two keys from it, so each refusal can
        // be tied to that change alone.
        assertEquals(null, refusal(mfp, settings));

        settings.put("resolution", "123");
        // Only the start is compared, because the message goes on to list every accepted
        // resolution, beginning with 75, and the rest of that list is not fixed by this test.
        assertTrue(refusal(mfp, settings).startsWith("\nresolution 123 is not supported.\nUse one of the following:\n75\n"));
        settings.put("resolution", "300");
        settings.put("shortcut", "-1");
        assertEquals("\nShortcut -1 cannot be a negative number.", refusal(mfp, settings));
        settings.put("shortcut", "x");
        // Unlike the other messages, this one has no leading line break, and assertEquals needs
        // the text exactly.
        assertEquals("Wrong shortcut.\nShortcut should be a integer.", refusal(mfp, settings));
        settings.put("shortcut", "0");
        // 4 is one below the range the message names, 5 to 90; 5 is set next and the following
        // refusal is about compression, so the lower bound itself is accepted.
        settings.put("jpegQuality", "4");
        assertEquals("\nJPEG Quality 4 lying out of range (range: 5 to 90)", refusal(mfp, settings));
        settings.put("jpegQuality", "5");
        // With the quality now valid, NONE compression for a jpeg file is refused.
        settings.put("compression", "NONE");
        assertEquals("\nWrong jpeg compression", refusal(mfp, settings));
        // The same refusal comes for PDF output with JPEG compression at colorDepth 1, so the
        // check is not tied to fileType being jpeg.
        settings.put("fileType", "PDF");
        settings.put("compression", "JPEG");
        settings.put("colorDepth", "1");
        assertEquals("\nWrong jpeg compression", refusal(mfp, settings));
        // A custom scan size, with colorDepth back at 8, is refused for this MFP but accepted by
        // the one built with 13 in the last line.
        settings.put("paperSize", "CUSTOM SCAN SIZE 1");
        settings.put("colorDepth", "8");
        assertTrue(refusal(mfp, settings).startsWith("\npaperSize CUSTOM SCAN SIZE 1 is not supported."));
        assertEquals(null, refusal(new MFP("127.0.0.1", 13), settings));
    }

    @Test
    public void outputFileTakesItsExtensionFromTheFileType()
    {
        ScanContext context = new ScanContext("p", new MFP("127.0.0.1", 5));
        ScanSettings settings = new ScanSettings();
        // An empty settings map, so the file type set below is the only setting in play.
        settings.setScanSettings(new HashMap());
        context.setSettings(settings);
        // The dot in dir.v2 checks that only the file's own extension is replaced: scan.pdf
        // becomes scan.tif or scan.jpg while the directory keeps its name.
        context.setOutputFileName("dir.v2/scan.pdf");
        Acquisition acquisition = new Acquisition(null);

        // Both spellings are tried, TIFF in upper case and jpeg in lower case, and each must map
        // to its three-letter extension.
        settings.setProperty("fileType", "TIFF");
        assertEquals("dir.v2/scan.tif", acquisition.createOutputFile(context));
        settings.setProperty("fileType", "jpeg");
        assertEquals("dir.v2/scan.jpg", acquisition.createOutputFile(context));
    }

    /**
     * Frames one stream command as the parser reads it: an 18-character header holding the name,
     * left-justified in 6 characters, and the body length as six digits, then the body. For
     * example command("BLOCK", "abcdef") is "BLOCK 000006", six spaces, then abcdef; with a null
     * body the header is the name alone, padded to 18, with no length.
     */
    private static String command(String name, String body)
    {
        return String.format("%-18s", body == null ? name : String.format("%-6s%06d", name, body.length()))
            + (body == null ? "" : body);
    }

    @Test
    public void imageStreamFixesBytesAndStopsOnCancel() throws Exception
    {
        File dir = TestDevice.tempDir();
        // The LPFIX body writes the hex bytes 41 and 42 at offset 2 of the first file, so the
        // "abcdef" block must come out as "abABef"; NEWFILE then starts a second file, which the
        // assertions expect as out1.tif beside out.tif.
        String stream = command("LINFO", "NAME=p&\n") + command("BLOCK", "abcdef")
            + command("LPFIX", "OFFSET=0x00000002\r\n41\r\n42\r\n") + command("NEWFILE", null)
            + command("BLOCK", "second") + command("JOBDONE", null);
        Vector files = new Vector();
        // ISO-8859-1 gives one byte per character, so the lengths in the headers match the bytes
        // that follow. parse must return true for this stream, which ends in JOBDONE, and false
        // for the cancelled one below.
        assertTrue(new MFPImageParser().parse(new ByteArrayInputStream(stream.getBytes("ISO-8859-1")), 1,
                                              new File(dir, "out.tif").getPath(), files));
        assertEquals(2, files.size());
        assertEquals("abABef", new String(Files.readAllBytes(new File(dir, "out.tif").toPath())));
        assertEquals("second", new String(Files.readAllBytes(new File(dir, "out1.tif").toPath())));

        // After JOBCANCEL the parser must stop: the trailing "never" block is not written, and the
        // "abc" already written stays in the file.
        stream = command("LINFO", "NAME=p&\n") + command("BLOCK", "abc") + command("JOBCANCEL", null) + command("BLOCK", "never");
        assertFalse(new MFPImageParser().parse(new ByteArrayInputStream(stream.getBytes("ISO-8859-1")), 1,
                                               new File(dir, "cancel.tif").getPath(), new Vector()));
        assertEquals("abc", new String(Files.readAllBytes(new File(dir, "cancel.tif").toPath())));
    }

    @Test
    public void iconsAreReadToTheirEnd() throws Exception
    {
        // SequenceInputStream hands out bytes from one part per read, so a single read would yield
        // only "first "; the expected "first second" shows that encode keeps reading to the end of
        // the stream.
        InputStream twoParts = new SequenceInputStream(new ByteArrayInputStream("first ".getBytes()),
                                                       new ByteArrayInputStream("second".getBytes()));
        String encoded = new MFPIcon(null, null, "p").encode(twoParts);
        // The MIME decoder skips line breaks, so the encoded text may be wrapped into lines.
        assertEquals("first second", new String(Base64.getMimeDecoder().decode(encoded)));
    }

    @Test
    public void aFamily4DeviceTakesAProfile() throws Exception
    {
        MfpStandIn device = TestDevice.start("127.0.0.25", 4, 0, new String[0]);
        try
        {
            ScanSettings settings = new ScanSettings();
            settings.setScanSettings(new ScanDefaultSettings().getDefaultScanSet());
            ObjectStoreProfile profile = new ObjectStoreProfile(4);
            profile.uploadProfile("127.0.0.25", settings, "Four", 9999, "LETTER", null);
            assertTrue(profile.hasProfile("127.0.0.25", "Four"));
        }
        finally
        {
            // Stopping in finally closes the listeners and connections even when an assertion
            // fails, so later tests can bind the same address and ports.
            device.stop();
        }
    }

    @Test
    public void httpAnswersAreReadByStatusAndResult()
    {
        // Each answer is passed with its status line and body run together, with no line breaks
        // between them. Expected codes: a 200 with RESULT=n gives n, a 200 with no RESULT and no
        // error page gives 0, a 404 or a Profile Error page gives 1, and an unrecognised HTML page
        // gives -1.
        HTTPProfile profile = new HTTPProfile(0, "p", null);
        assertEquals(0, profile.verifyHTTPResponse("HTTP/1.0 200 OKRESULT=0"));
        assertEquals(4, profile.verifyHTTPResponse("HTTP/1.0 200 OKRESULT=4NAME=p "));
        assertEquals(1, profile.verifyHTTPResponse("HTTP/1.0 404 Not Found"));
        assertEquals(0, profile.verifyHTTPResponse("HTTP/1.0 200 OKSCANTYPE=5&NAME=p"));
        assertEquals(1, profile.verifyHTTPResponse("HTTP/1.0 200 OK<H2>Profile Error</H2>"));
        assertEquals(-1, profile.verifyHTTPResponse("HTTP/1.0 200 OK<html></html>"));
        try
        {
            // Family 4 is refused outright here; the profile test above uses ObjectStoreProfile
            // for that family instead.
            new HTTPProfile(4, "p", null);
            fail("made an HTTP profile for family 4");
        }
        catch (IllegalArgumentException expected) { }
    }
}
