/*
 * Declares the store for scan contexts and their job states: save, look up by ID or by device
 * address and profile, update and remove.
 */
package com.dranotia.db;

import com.dranotia.data.ScanContext;
import com.dranotia.data.ScanJobState;

public interface IScanDataHandler {
    /**
     * Field codes passed to the update methods to choose which part of a context or job state is
     * written; ALL stands for the whole state.
     */
    public static int ICON = 1, OUTPUTFILE = 2, SETTINGS = 3, STATE = 4,
            CANCEL = 5, MSG_CANCEL = 6, ALL = 7;

    public long saveScanContext(ScanContext scanContext);

    public ScanContext getScanContext(long contextID);

    public ScanContext getScanContext(String mfpIP, String profile);

    public void updateScanContext(long contextID, ScanContext sc, int field);

    public void removeScanContext(long contextID);

    public ScanJobState getScanjobState(long contextID);

    public void saveScanJobState(long contextID, ScanJobState state);

    public void updateScanJobState(long contextID, ScanJobState state,
            int field);

    public void removeScanJobState(long contextID);
}
