/*
 * Wraps one scan request as a Runnable: each run builds a new Acquisition around the stored
 * callback and calls doScan with the stored context.
 */
package com.dranotia.mfp;

import com.dranotia.app.ScanBack;
import com.dranotia.data.ScanContext;

public class ScanNoBlock implements Runnable
{
	ScanBack scanBack;

	ScanContext scanContext;

	public ScanNoBlock(ScanContext scanContext, ScanBack scanBack)
	{
		this.scanContext = scanContext;
		this.scanBack = scanBack;
	}

	public void run()
	{
		Acquisition acquisition = new Acquisition(scanBack);
		acquisition.doScan(scanContext);

	}

}
