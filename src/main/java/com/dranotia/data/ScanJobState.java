/*
 * Holds the state of one scan job, keyed by its scan context id: an integer state plus two cancel
 * flags. The state and both flags are volatile, so a write by one thread is visible to later reads
 * on other threads; the id field is not volatile.
 */
package com.dranotia.data;

public class ScanJobState {

    /**
     * A new job starts with state 1 and with neither cancel flag set.
     */
    public ScanJobState() {
        state = 1;
        cancel = false;
        msg_cancel = false;
    }
    
    public ScanJobState(long scanContextID, int state,boolean cancel, boolean msg_cancel) {
        this.scanContextID=scanContextID;
        this.state = state;
        this.cancel = cancel;
        this.msg_cancel = msg_cancel;
    }
    
    private long scanContextID;
    
    private volatile int state;
    
    private volatile boolean cancel;
    
    private volatile boolean msg_cancel;


    public long getScanContextID() {
        return scanContextID;
    }


    public void setScanContextID(long scanContextID) {
        this.scanContextID = scanContextID;
    }


    public int getState() {
        return state;
    }


    public void setState(int state) {
        this.state = state;
    }


    public boolean isCancel() {
        return cancel;
    }


    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }


    public boolean isMsg_cancel() {
        return msg_cancel;
    }


    public void setMsg_cancel(boolean msg_cancel) {
        this.msg_cancel = msg_cancel;
    }

}
