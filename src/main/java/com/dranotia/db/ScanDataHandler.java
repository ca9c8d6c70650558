/*
 * Caches scan contexts and scan job states in memory, keyed by context ID, and writes through to a
 * database via ScanCtxPersistHelper when one is configured. The helper exists only after
 * initScDataHandler succeeds with the database enabled outside command-line mode; without it every
 * method works on the maps alone. Reads look in the cache first, then fall back to the helper and
 * cache what it returns. Job-state reads in cluster mode are the exception and go straight to the
 * helper. initScanContexts and getAllScanContext fill the cache from the database, and
 * makeProfileReachable then restarts scanning for the cached contexts.
 */
package com.dranotia.db;

import com.dranotia.app.ScanBack;
import com.dranotia.app.ScanBackSettings;
import com.dranotia.core.ObjectStoreException;
import com.dranotia.data.MFP;
import com.dranotia.data.ScanContext;
import com.dranotia.data.ScanJobState;
import com.dranotia.mfp.MFPCommunication;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ScanDataHandler implements IScanDataHandler {
    private Map scanCtxMap = new HashMap();
    private Map scanStateMap = new HashMap();
    /**
     * Second index, from MFP IP address to a map of profile name to context. It is filled only by
     * the lookup by address and profile and by setScanContext, not by saves or removals.
     */
    private Map profileMap = new HashMap();
    private ScanCtxPersistHelper helper;
    private boolean cluster = false;
    /* the last context ID given, by any handler of this process */
    private static long lastContextID = 0;

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public ScanCtxPersistHelper getHelper() {
        return helper;
    }

    /**
     * Throws SQLException when the database is enabled but its IP or location is missing or the
     * connection check fails. helper is set only after the check passes, so a failure leaves the
     * handler memory-only. With the database disabled or on the command line, it returns with no
     * helper.
     */
    public void initScDataHandler(ScanBackSettings scanBackSettings)
            throws SQLException {
        String dbIP = scanBackSettings.getDatabaseIP();
        int dbPort = scanBackSettings.getDatabasePort();
        String dbSourcePath = scanBackSettings.getDatabaseSourcePath();
        boolean applyCmdLine = scanBackSettings.isCmdLine();
        boolean applyDB = scanBackSettings.isApplyDataBase();

        if (applyDB && !applyCmdLine) {
            if (dbIP == null) {
                System.err.println("Database IP address is not specified.");
                throw new SQLException("Database IP address is not specified.");
            }

            if (dbSourcePath == null) {
                System.err.println("Database location is not specified.");
                throw new SQLException("Database location is not specified.");
            }

            ScanCtxPersistHelper testHelper = new ScanCtxPersistHelper();
            testHelper.setDatabaseParameter(dbIP, dbPort, dbSourcePath);
            testHelper.setDatabaseUser(scanBackSettings.getDatabaseUser(), scanBackSettings.getDatabasePassword());

            if (!testHelper.checkDBConnection()) {
                System.err.println("DB Connection Failure.");
                throw new SQLException("Connection Failure");
            }

            this.helper = testHelper;
        }
    }

    /**
     * Needs initScDataHandler to have set the helper, else it does nothing. Each stored context is
     * cached. It is then dropped from cache and database when its MFP is not connected, or
     * otherwise given a fresh job state written in full.
     */
    public void initScanContexts() {
        if (helper != null) {
            try {
                ScanContext[] scList = helper.getAllScanContexts();

                if (scList != null) {
                    for (int i = 0; i < scList.length; i++) {
                        ScanContext sc = scList[i];
                        long ctxID = sc.getContextID();

                        scanCtxMap.put(new Long(ctxID), sc);

                        MFP mfp = sc.getMfp();

                        MFPCommunication mfpConn = new MFPCommunication(mfp);

                        if (!mfpConn.isConnected()){
                            removeScanContext(ctxID);
                        }else{
                            ScanJobState state = new ScanJobState();
                            updateScanJobState(ctxID, state, IScanDataHandler.ALL);
                        }
                    }
                }
            } catch (SQLException e) {
                // Contexts cached before the failure stay in the cache.
                e.printStackTrace();
            }
        }
    }

    public long saveScanContext(ScanContext scanContext) {
        long contextID;

        // The ID is the clock in milliseconds, moved past the last ID given, so two saves in the
        // same millisecond get IDs of their own.
        synchronized (ScanDataHandler.class) {
            // For example, with the clock at 5000 and the last ID 5000, the new ID is 5001. The
            // class lock guards the static counter shared by all handlers.
            contextID = Math.max(System.currentTimeMillis(), lastContextID + 1);
            lastContextID = contextID;
        }
        scanContext.setContextID(contextID);
        scanCtxMap.put(new Long(contextID), scanContext);

        if (helper != null) {
            helper.saveScanContext(scanContext);
        }

        return contextID;
    }

    public ScanContext getScanContext(long contextID) {
        ScanContext scanContext = (ScanContext) scanCtxMap.get(new Long(contextID));

        // A miss in the database is not cached, so the next call queries again.
        if (scanContext == null) {
            if (helper != null) {
                scanContext = helper.getScanContext(contextID);
            }

            if (scanContext != null) {
                scanCtxMap.put(new Long(contextID), scanContext);
            }
        }

        return scanContext;
    }

    public ScanContext getScanContext(String mfpIP, String profile) {
        ScanContext sc = null;

        Map scMap = (Map) profileMap.get(mfpIP);

        if (scMap != null) {
            sc = (ScanContext) scMap.get(profile);
        }

        // A hit from the database is cached under the address and profile, creating the inner map
        // if needed.
        if (sc == null) {
            if (helper != null) {
                sc = helper.getScanContext(mfpIP, profile);
            }

            if (sc != null) {
                if (scMap == null) {
                    scMap = new HashMap();
                }

                scMap.put(profile, sc);
                profileMap.put(mfpIP, scMap);
            }
        }

        return sc;
    }

    /**
     * Updates only the in-memory index; nothing is written to the database.
     */
    public void setScanContext(String mfpIP, String profile, ScanContext sc) {
        Map scMap = (Map) profileMap.get(mfpIP);

        if (scMap != null) {
            scMap.put(profile, sc);
        } else {
            scMap = new HashMap();
            scMap.put(profile, sc);
            profileMap.put(mfpIP, scMap);
        }
    }

    public void updateScanContext(long contextID, ScanContext sc, int field) {
        scanCtxMap.put(new Long(contextID), sc);

        if (helper != null) {
            // Only ICON, OUTPUTFILE and SETTINGS reach the database; any other code updates the
            // cache alone.
            switch (field) {
            case ICON:
                helper.updateIcon(contextID, sc);
                break;

            case OUTPUTFILE:
                helper.updateScanContext(contextID, "OUTPUT_FILE_NAME", sc);
                break;

            case SETTINGS:
                helper.updateScanContext(contextID, "SETTINGS", sc);
                break;
            }
        }
    }

    public void saveScanJobState(long contextID, ScanJobState state) {
        scanStateMap.put(new Long(contextID), state);

        if (helper != null) {
            // Only the ID is passed to the helper, not the state object.
            helper.createStatus(contextID);
        }

    }

    public ScanJobState getScanjobState(long contextID) {
        ScanJobState state = null;

        // In cluster mode with a database, the cache is neither read nor filled, so each call
        // reads the stored state.
        if (cluster && (helper != null)) {
            state = helper.getScanJobState(contextID);
        } else {
            state = (ScanJobState) scanStateMap.get(new Long(contextID));

            if (state == null) {
                if (helper != null) {
                    state = helper.getScanJobState(contextID);

                    if (state != null) {
                        scanStateMap.put(new Long(contextID), state);
                    }
                }
            }
        }

        return state;
    }

    public void updateScanJobState(long contextID, ScanJobState state,
            int field) {
        scanStateMap.put(new Long(contextID), state);

        if (helper != null) {
            // Codes other than STATE, CANCEL, MSG_CANCEL and ALL change the cache only.
            switch (field) {
            case STATE:
                helper.setScanState(contextID, state.getState());
                break;

            case CANCEL:
                helper.setCancel(contextID, state.isCancel());
                break;

            case MSG_CANCEL:
                helper.setMsgCancel(contextID, state.isMsg_cancel());
                // falls through: the whole state is stored as well

            case ALL:
                helper.updateAllScanState(contextID, state);
                break;
            }
        }
    }

    public void removeScanContext(long contextID) {
        // The cached job state and any profileMap entry stay, while the database loses both the
        // context and its state.
        scanCtxMap.remove(new Long(contextID));

        if (helper != null) {
            helper.deleteScanContext(contextID);
            helper.deleteScanState(contextID);
        }
    }

    public void removeScanJobState(long contextID) {
        scanStateMap.remove(new Long(contextID));

        if (helper != null) {
            helper.deleteScanState(contextID);
        }
    }

    /**
     * Each call registers one more shutdown hook, which at JVM exit writes a fresh ScanJobState
     * for the ID in full.
     */
    public void changeScanJobStateOnShutdown(final long contextID) {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                ScanJobState state = new ScanJobState();

                updateScanJobState(contextID, state, IScanDataHandler.ALL);
            }
        });
    }

    public void cancelAll() {
        // Putting back a value under a key already present is not a structural change to the
        // HashMap, so the iteration does not fail.
        Iterator it = scanStateMap.keySet().iterator();

        while (it.hasNext()) {
            Long ctxID = (Long) it.next();
            ScanJobState state = (ScanJobState) scanStateMap.get(ctxID);
            state.setCancel(true);
            scanStateMap.put(ctxID, state);
        }

        if (helper != null) {
            helper.cancelAll();
        }
    }

    public boolean isDatabase() {
        if (helper != null) {
            return true;
        }

        return false;
    }

    /**
     * For each cached context, asks its MFP for the profile; an ObjectStoreException counts as no
     * profile. When the profile exists, the device's copy is removed and scanning restarts for the
     * context ID, single-port or non-blocking by the flag.
     */
    public void makeProfileReachable(ScanBack scanback, boolean isSinglePort) {
        Iterator it = scanCtxMap.keySet().iterator();

        while (it.hasNext()) {
            Long ctxID = (Long) it.next();
            ScanContext sc = (ScanContext) scanCtxMap.get(ctxID);
            MFP mfp = sc.getMfp();
            MFPCommunication mfpComm = new MFPCommunication(mfp);
            String profile = sc.getProfileName();

            try {
                boolean profileExist = false;

                try {
                    profileExist = mfpComm.hasProfile(profile);
                } catch (ObjectStoreException objEx) {
                    profileExist = false;
                }

                // MFP has this profile
                if (profileExist) {
                    // remove stale profile...
                    scanback.removeProfile(profile, mfp.getAddress());

                    if (isSinglePort) {
                        scanback.startScanSinglePort(ctxID);
                    } else {
                        scanback.startScanNoBLock(ctxID);
                    }
                }
            } catch (Exception ex) {
                // A failure for one context is printed and the loop moves on to the next.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the internal map itself, so callers see and change the cache. The database is read
     * only when the cache is empty, and a SQLException stops the load where it failed.
     */
    public Map getAllScanContext() {
        if (scanCtxMap.size() > 0) {
            return scanCtxMap;
        }

        if (helper != null) {
            try {
                ScanContext[] scList = helper.getAllScanContexts();

                for (int i = 0; i < scList.length; i++) {
                    scanCtxMap.put(new Long(scList[i].getContextID()),
                            scList[i]);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return scanCtxMap;
    }
}
