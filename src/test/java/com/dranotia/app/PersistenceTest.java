package com.dranotia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dranotia.TestDevice;
import com.dranotia.data.ScanContext;
import com.dranotia.db.ScanDataHandler;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import standin.MfpStandIn;

/**
 * LITScan keeping its contexts in the Firebird server that .ci/firebird starts.
 */
public class PersistenceTest
{
    /**
     * The LITSCAN_DB environment variable, when set, replaces the default path; connect and CONFIG
     * both use this one value, so the test's own queries and LITScan read the same database.
     */
    static final String DATABASE = System.getenv("LITSCAN_DB") != null
        ? System.getenv("LITSCAN_DB") : "/var/lib/firebird/3.0/data/LITJar.fdb";
    /**
     * Lines in properties form; tests pass it as it stands or append further keys, such as the
     * cluster, password or profile settings below.
     */
    static final String CONFIG = "ApplyDatabase=true\nDataHost=localhost\nDataPort=3050\nDataSourcePath=" + DATABASE + "\n";

    static Connection connect() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("user", "SYSDBA");
        props.setProperty("password", "masterkey");
        props.setProperty("encoding", "UNICODE_FSS");
        // The URL is built from the same host, port and DATABASE that CONFIG gives as DataHost,
        // DataPort and DataSourcePath.
        return DriverManager.getConnection("jdbc:firebirdsql:localhost/3050:" + DATABASE, props);
    }

    /** The rows of the three tables for a profile, as "profile address state". */
    static String rows(String profile) throws Exception
    {
        Connection conn = connect();
        try
        {
            Statement stmt = conn.createStatement();
            // An inner join on CONTEXT_ID, so a context shows up only when it has a row in all
            // three tables; a missing MFP or STATUS row makes it vanish from the result.
            ResultSet rs = stmt.executeQuery("select PROFILE_NAME, IP_ADDRESS, STATE from SCANCONTEXT, MFP, STATUS"
                + " where SCANCONTEXT.CONTEXT_ID=MFP.CONTEXT_ID and STATUS.CONTEXT_ID=MFP.CONTEXT_ID");
            // Rows of other profiles are skipped; several matching rows are run together with no
            // separator, and no match leaves the empty string that the tests read as "gone".
            String found = "";
            while (rs.next())
            {
                // For a context created for profile Kept with state 1, this appends "Kept", the
                // device address and "1", separated by spaces.
                if (rs.getString(1).equals(profile)) found += rs.getString(1) + " " + rs.getString(2) + " " + rs.getInt(3);
            }
            return found;
        }
        finally
        {
            conn.close();
        }
    }

    /**
     * JUnit runs this before every test, whatever their order, so each test starts with all three
     * tables empty.
     */
    @Before
    public void emptyTables() throws Exception
    {
        Connection conn = connect();
        Statement stmt = conn.createStatement();
        stmt.executeUpdate("delete from SCANCONTEXT");
        stmt.executeUpdate("delete from MFP");
        stmt.executeUpdate("delete from STATUS");
        conn.close();
    }

    /**
     * Linear search of the contexts a LITScan reports; it returns the first whose profile name
     * matches, or null when none does.
     */
    static ScanInfo listed(ScanInfo[] contexts, String profile)
    {
        for (int i = 0; i < contexts.length; i++)
        {
            if (contexts[i].getProfileName().equals(profile)) return contexts[i];
        }
        return null;
    }

    @Test
    public void aScanKeepsItsRowsWhileItRuns() throws Exception
    {
        MfpStandIn device = TestDevice.start("127.0.0.60", 5, 1, new String[0]);
        try
        {
            File dir = TestDevice.tempDir();
            LITScan litScan = new LITScan(LITScanTest.config(CONFIG).getPath());
            long context = litScan.createContext("127.0.0.60", "Kept", new File(dir, "k.jpg").getPath());
            // createContext alone already writes the rows, with state 1.
            assertEquals("Kept 127.0.0.60 1", rows("Kept"));
            litScan.scanNoBlock(context);
            // Starting a non-blocking scan moves the stored state from 1 to 2 before the page has
            // arrived.
            assertEquals("Kept 127.0.0.60 2", rows("Kept"));
            LITScanTest.awaitFile(new File(dir, "k.jpg"), TestDevice.page(1));
            litScan.releaseContext(context);
            // The rows may still be there just after release returns, so this polls every 100 ms
            // for at most 50 rounds, about five seconds, before asserting they are gone.
            for (int i = 0; i < 50 && rows("Kept").length() > 0; i++) Thread.sleep(100);
            assertEquals("", rows("Kept"));
        }
        finally
        {
            device.stop();
        }
    }

    @Test
    public void aNewLITScanListsTheContextsOfReachableDevices() throws Exception
    {
        MfpStandIn device = TestDevice.start("127.0.0.61", 5, 0, new String[0]);
        File output = new File(TestDevice.tempDir(), "left.jpg");
        // This LITScan is dropped at once; only its stored rows carry the context over to the next
        // instance.
        new LITScan(LITScanTest.config(CONFIG).getPath()).createContext("127.0.0.61", "Left", output.getPath());

        // A fresh LITScan reloads stored contexts in getInitScanContext, keeping their device
        // address and output path.
        ScanInfo info = listed(new LITScan(LITScanTest.config(CONFIG).getPath()).getInitScanContext(), "Left");
        assertNotNull(info);
        assertEquals("127.0.0.61", info.getMfpIPAddress());
        assertEquals(output.getPath(), info.getOutputLocation());

        // With the device stopped, a new LITScan leaves the context out of its list and also
        // deletes its rows, as the empty rows result shows.
        device.stop();
        assertEquals(null, listed(new LITScan(LITScanTest.config(CONFIG).getPath()).getInitScanContext(), "Left"));
        assertEquals("", rows("Left"));
    }

    @Test
    public void clusterModeSendsTheDeviceToTheClusterAddressOverOnePort() throws Exception
    {
        MfpStandIn device = TestDevice.start("127.0.0.62", 5, 1, new String[0]);
        try
        {
            File dir = TestDevice.tempDir();
            // Cluster mode appends three keys; the profile's server entry must then name
            // ClusterAddress and DefaultPort.
            LITScan litScan = new LITScan(LITScanTest.config(CONFIG
                + "Cluster=true\nClusterAddress=127.0.0.1\nDefaultPort=9762\n").getPath());
            long context = litScan.createContext("127.0.0.62", "Clustered", new File(dir, "c.jpg").getPath());
            litScan.scanNoBlock(context);
            LITScanTest.awaitFile(new File(dir, "c.jpg"), TestDevice.page(1));
            // The logged create line for profile Clustered must end with the cluster address and
            // port 9762.
            assertTrue(TestDevice.logged(device, "create profile Clustered ").endsWith(" server=127.0.0.1:9762"));
        }
        finally
        {
            device.stop();
        }
    }

    @Test
    public void aProfileLeftOnTheDeviceIsReplacedAndScanned() throws Exception
    {
        MfpStandIn device = TestDevice.start("127.0.0.63", 5, 1, new String[0]);
        try
        {
            File output = new File(TestDevice.tempDir(), "stale.jpg");
            new LITScan(LITScanTest.config(CONFIG).getPath()).createContext("127.0.0.63", "Stale", output.getPath());
            // A profile of the same name is put on the device directly, so it already exists there
            // when the next LITScan starts.
            LITScanTest.createProfile("127.0.0.63", "Stale");

            // With ActivateUnreachableProfile set, loading the stored context deletes the device's
            // copy of the profile, creates it again and scans into the stored output file.
            LITScan litScan = new LITScan(LITScanTest.config(CONFIG + "ActivateUnreachableProfile=true\n").getPath());
            assertNotNull(listed(litScan.getInitScanContext(), "Stale"));
            LITScanTest.awaitFile(output, TestDevice.page(1));
            // indexOf gives -1 when the delete never happened, which fails the first half of the
            // check below.
            int deleted = device.log.indexOf("delete profile Stale");
            // logged returns the text of the create line; lastIndexOf finds its last occurrence,
            // the re-creation, which must come after the delete.
            int created = device.log.lastIndexOf(TestDevice.logged(device, "create profile Stale "));
            assertTrue(deleted > 0 && created > deleted);
        }
        finally
        {
            device.stop();
        }
    }

    /**
     * Counts the server's current attachments, including the one this method opens to ask.
     */
    static int attachments() throws Exception
    {
        Connection conn = connect();
        try
        {
            ResultSet rs = conn.createStatement().executeQuery("select count(*) from MON$ATTACHMENTS");
            rs.next();
            return rs.getInt(1);
        }
        finally
        {
            conn.close();
        }
    }

    @Test
    public void unknownContextsAreRefusedAndLookupsCloseTheirConnections() throws Exception
    {
        LITScan litScan = new LITScan(LITScanTest.config(CONFIG).getPath());
        // Counted after the LITScan is built, so only attachments opened by the lookups below can
        // add to it.
        int before = attachments();
        litScan.getInitScanContext();
        for (int i = 0; i < 5; i++)
        {
            try
            {
                // Ids 12345 to 12349 were never created, so each call must be refused with
                // IllegalArgumentException rather than take the output path.
                litScan.setOutputFile(12345 + i, TestDevice.tempDir().getPath(), "u.jpg");
                fail("an unknown context was taken");
            }
            catch (IllegalArgumentException expected)
            {
                assertEquals("Invalid Context.", expected.getMessage());
            }
        }
        // At most two attachments more than before are allowed; five lookups that each left a
        // connection open would add five and fail the check.
        assertTrue(attachments() < before + 3);
    }

    @Test
    public void contextsSavedInOneMillisecondGetIdsOfTheirOwn()
    {
        ScanDataHandler handler = new ScanDataHandler();
        long first = handler.saveScanContext(new ScanContext());
        // Two saves made back to back must return different ids.
        assertTrue(handler.saveScanContext(new ScanContext()) != first);
    }

    @Test
    public void aDatabaseHostWhereNothingListensOrAWrongPasswordFails() throws Exception
    {
        // The first configuration points at a host where nothing listens on the database port; the
        // second keeps CONFIG but adds a wrong DataPassword. Both must fail inside the constructor
        // with the same SQLException message.
        String[] configs = { "ApplyDatabase=true\nDataHost=127.0.0.64\nDataPort=3050\nDataSourcePath=" + DATABASE + "\n",
            CONFIG + "DataPassword=not-the-password\n" };
        for (int i = 0; i < configs.length; i++)
        {
            try
            {
                new LITScan(LITScanTest.config(configs[i]).getPath());
                fail("connected with " + configs[i]);
            }
            catch (java.sql.SQLException expected)
            {
                assertEquals("Connection Failure", expected.getMessage());
            }
        }
    }
}
