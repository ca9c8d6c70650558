/*
 * Command-line scan. It builds a LITScan, reading a config file if one is given as the third
 * argument, and prints every status message. It then opens a context for the device address and
 * output file, raises the resolution to 300, runs a blocking scan, and finally releases the
 * context and exits ScanBack.
 */
import com.dranotia.app.LITScan;

import java.io.File;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Scans from a device into a file through LITScan, in the order its class comment gives.
 * <pre>
 *   java -cp target/scanback.jar examples/ScanExample.java device-address output-file [config-file]
 * </pre>
 */
public class ScanExample
{
    public static void main(String[] args) throws Exception
    {
        LITScan litScan = (args.length > 2) ? new LITScan(args[2]) : new LITScan();

        // print each status message ScanBack sends
        litScan.setObserver(new Observer()
        {
            public void update(Observable status, Object message)
            {
                System.out.print("status: " + message);
            }
        });

        // The absolute form gives a non-null parent even for a bare file name, which matters
        // because setOutputFile takes the directory and file name separately.
        File output = new File(args[1]).getAbsoluteFile();
        long context = litScan.createContext(args[0], "ScanExample", output.getPath());
        litScan.setOutputFile(context, output.getParent(), output.getName());

        // change one setting; values the device does not support are refused here
        Map settings = litScan.getSettings(context);
        settings.put("resolution", "300");
        litScan.setSettings(context, settings);

        litScan.scanBlock(context);
        litScan.releaseContext(context);
        litScan.exitScan();
        System.out.println("written: " + output);
    }
}
