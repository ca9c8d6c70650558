/*
 * Wraps one scan request as a Runnable: each run builds a new Acquisition around the stored
 * callback and passes the stored context to doScanSingle.
 */
package com.dranotia.mfp;

import com.dranotia.app.ScanBack;
import com.dranotia.data.ScanContext;

public class ScanNoBlockSingle implements Runnable
{
	ScanBack scanBack;

	ScanContext scanContext;

	public ScanNoBlockSingle(ScanContext scanContext, ScanBack scanBack)
	{
		this.scanContext = scanContext;
		this.scanBack = scanBack;
	}

	public void run()
	{
		Acquisition acquisition = new Acquisition(scanBack);
		acquisition.doScanSingle(scanContext);

	}
}
