/*
 * Stores scan contexts and their job status in a JDBC database across three tables that share one
 * context ID: SCANCONTEXT holds a context's profile, output name, listener port, icons and
 * flattened settings, MFP holds its device, and STATUS holds its state plus cancel and
 * message-cancel flags. Each database method opens a fresh connection through getConnection, and
 * the only shared state is the connection parameters, which must be set before the first query.
 * saveScanContext writes SCANCONTEXT and MFP, and createStatus adds the STATUS row separately; the
 * lookup by address and profile joins all three tables. Settings maps are stored as one string of
 * key=value pairs joined by '&'. Most methods catch SQLException, print it and return null, false,
 * 0 or a default.
 */
package com.dranotia.db;

import com.dranotia.data.MFP;
import com.dranotia.data.ScanContext;
import com.dranotia.data.ScanJobState;
import com.dranotia.data.ScanSettings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class ScanCtxPersistHelper {
	private static final String DRIVER = "org.firebirdsql.jdbc.FBDriver";
	private static final String JDBC = "jdbc:firebirdsql";

	private String databaseHost;
	/**
	 * Port used until setDatabaseParameter replaces it.
	 */
	private int databasePort = 3050;
	private String dataSourcePath;
	private String databaseUser;
	private String databasePassword;
	/**
	 * Working directory with a trailing slash; getConnection puts the default database file
	 * LITJar.fdb here when no data source path was set.
	 */
	private String databaseLocation = System.getProperty("user.dir") + "/";

	/**
	 * A null host or path is allowed here; getConnection later replaces it with localhost or the
	 * default file under databaseLocation.
	 */
	public void setDatabaseParameter(String dbHost, int dbPort, String dsPath) {
		this.dataSourcePath = dsPath;
		this.databaseHost = dbHost;
		this.databasePort = dbPort;
	}

	/**
	 * The account every connection signs in with, from the DataUser and DataPassword settings.
	 */
	public void setDatabaseUser(String user, String password) {
		this.databaseUser = user;
		this.databasePassword = password;
	}

	/**
	 * Class.forName runs the driver's static initialiser, which registers it with DriverManager so
	 * that getConnection can resolve the URL.
	 */
	public void loadDriver() throws ClassNotFoundException {
		Class.forName(DRIVER);

	}

	/**
	 * Returns null, without throwing, when the driver class cannot be loaded; the insert and
	 * createStatus methods check for that and skip their work.
	 */
	public Connection getConnection() throws SQLException {
		Connection conn = null;
		try {
			this.loadDriver();
		} catch (ClassNotFoundException e) {
			System.out.println("Failed to load the database.");
			return null;
		}
		// The defaults are written back into the fields, so later calls reuse them instead of
		// recomputing them.
		if (dataSourcePath == null)
			dataSourcePath = databaseLocation + "LITJar.fdb";
		if (databaseHost == null)
			databaseHost = "localhost";
		// Example: host null, port 3050, no path and working directory /opt/app give
		// "jdbc:firebirdsql:localhost/3050:/opt/app/LITJar.fdb".
		String url = JDBC + ":" + databaseHost + "/" + databasePort + ":" + dataSourcePath;
		// The account set from the settings and the UNICODE_FSS character set are used for every
		// connection.
		Properties props = new Properties();
		// Properties rejects null values with a NullPointerException, so setDatabaseUser must have
		// been called before the first connection.
		props.setProperty("user", databaseUser);
		props.setProperty("password", databasePassword);
		props.setProperty("encoding", "UNICODE_FSS");
		conn = DriverManager.getConnection(url, props);
		return conn;
	}

	/**
	 * Opens and immediately closes one connection: true only when one was obtained, false when the
	 * driver is missing or the open or close throws.
	 */
	public boolean checkDBConnection() {
		boolean bConnection = false;
		Connection conn = null;
		try {
			conn = this.getConnection();
			bConnection = (conn != null);
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			bConnection = false;
		}
		return bConnection;
	}

	/**
	 * No STATUS row is written here; createStatus adds it, and the address-and-profile lookup only
	 * finds the context once that row exists.
	 */
	public  void saveScanContext(ScanContext scanContext) {
		// The context's ID, which ScanDataHandler took from the clock, serves as the primary key,
		// so the rows carry the same ID as the job state and the context in memory.
		long contextID = scanContext.getContextID();
		try {
			// SCANCONTEXT is written before MFP on separate connections, so if the MFP insert
			// throws, the SCANCONTEXT row is already stored and the exception is only printed.
			insertScanContext(contextID, scanContext);
			insertMFP(contextID, scanContext.getMfp());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Positional insert: SCANCONTEXT's columns must be in the order ID, profile, output file,
	 * listener port, icon, down icon, settings.
	 */
	private void insertScanContext(long contextID, ScanContext sc) throws SQLException {
		Connection conn = null;
		PreparedStatement preStmt = null;
		String insertStr = "insert into SCANCONTEXT values (?,?,?,?,?,?,?)";

		Map sm = (sc.getSettings()).getScanSettings();
		// The settings map is flattened before the connection opens, so a map that cannot be
		// flattened fails without touching the database.
		String settings = getScanSettingsAsString(sm);
		conn = getConnection();
		if (conn != null) {
			preStmt = conn.prepareStatement(insertStr);
			preStmt.setLong(1, contextID);
			preStmt.setString(2, sc.getProfileName());
			preStmt.setString(3, sc.getOutputFileName());
			preStmt.setInt(4, sc.getListenerPort());
			preStmt.setString(5, sc.getIconFile());
			preStmt.setString(6, sc.getDownIconFile());
			preStmt.setString(7, settings);
			preStmt.executeUpdate();
			preStmt.close();
			conn.close();
		}
	}

	/**
	 * Positional insert in the column order ID, address, family, NPA id.
	 */
	private void insertMFP(long contextID, MFP mfp) throws SQLException {
		Connection conn = null;
		PreparedStatement preStmt = null;
		String insertStr = "insert into MFP values (?,?,?,?)";
		conn = getConnection();
		if (conn != null) {
			preStmt = conn.prepareStatement(insertStr);
			preStmt.setLong(1, contextID);
			preStmt.setString(2, mfp.getAddress());
			preStmt.setInt(3, mfp.getFamily());
			preStmt.setInt(4, mfp.getNpaId());
			preStmt.executeUpdate();
			preStmt.close();
			conn.close();
		}
	}

	/**
	 * selectScanCtx returns an empty ScanContext rather than null when no row matches, so the MFP
	 * lookup is what decides whether the ID exists.
	 */
	public  ScanContext getScanContext(long contextID) {
		ScanContext scanContext = null;
		MFP mfp = null;
		try {
			scanContext = selectScanCtx(contextID);
			mfp = selectMFP(contextID);
			// A context with no MFP row, such as an unknown ID, is not found.
			if (mfp == null)
				return null;
			// The MFP is completed with generateCustomSize before being attached, which the other
			// loaders do not do.
			mfp.generateCustomSize();
			scanContext.setMFP(mfp);
		} catch (SQLException e) {
			// On failure the result is null if the first select threw, or the context without an
			// MFP if only the MFP select threw.
			e.printStackTrace();
		}
		return scanContext;
	}

	/**
	 * Returns null both when no active match exists and when the query fails.
	 */
	public ScanContext getScanContext(String mfpIPAdd, String profile) {
		ScanContext scanContext = null;

		try {
			scanContext = selectScanCtx(mfpIPAdd, profile);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return scanContext;
	}

	/**
	 * Returns null when no row matches; if several rows share the ID, the last one read wins.
	 */
	private MFP selectMFP(long contextID) throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String selectStr = "SELECT * FROM MFP where CONTEXT_ID=" + String.valueOf(contextID);
		MFP mfp = null;
		conn = getConnection();
		stmt = conn.createStatement();
		rs = stmt.executeQuery(selectStr);
		while (rs.next()) {
			mfp = new MFP(rs.getString("IP_ADDRESS"), rs.getInt("FAMILY_TYPE"));
			mfp.setNpaId(rs.getInt("NPA_ID"));
		}
		rs.close();
		stmt.close();
		conn.close();
		return mfp;
	}

	/**
	 * Always returns a non-null ScanContext; with no matching row its fields stay at their
	 * defaults.
	 */
	private ScanContext selectScanCtx(long contextID) throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		ScanContext sc = new ScanContext();
		String selectStr = "SELECT * FROM SCANCONTEXT where CONTEXT_ID=" + String.valueOf(contextID);
		Map sm = null;
		ScanSettings scanSettings = new ScanSettings();
		conn = getConnection();
		stmt = conn.createStatement();
		rs = stmt.executeQuery(selectStr);
		while (rs.next()) {
			sc.setContextID(rs.getLong("CONTEXT_ID"));
			sc.setProfileName(rs.getString("PROFILE_NAME"));
			sc.setOutputFileName(rs.getString("OUTPUT_FILE_NAME"));
			sc.setListenerPort(rs.getInt("LISTENER_PORT"));
			sc.setIconFile(rs.getString("ICON_FILE"));
			sc.setDownIconFile(rs.getString("DOWN_ICON_FILE"));
			String settings = rs.getString("SETTINGS");
			sm = getScanSettingsAsMap(settings);
			scanSettings.setScanSettings(sm);
			sc.setSettings(scanSettings);
		}
		rs.close();
		stmt.close();
		conn.close();
		return sc;
	}

	/**
	 * Matches a context by device address and profile name, but only among contexts whose STATUS
	 * row has STATE 2; a context without a STATUS row never matches.
	 */
	public ScanContext selectScanCtx(String mfpIPAdd, String profile) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ScanContext scanContext = new ScanContext();
		ScanSettings scanSettings = new ScanSettings();
		MFP mfp = null;
		Map sm = null;
		boolean empty = true;
		String selectStr = "SELECT SCANCONTEXT.CONTEXT_ID, PROFILE_NAME, OUTPUT_FILE_NAME,"
				+ "LISTENER_PORT, ICON_FILE, DOWN_ICON_FILE, SETTINGS,"
				+ " MFP.IP_ADDRESS,MFP.FAMILY_TYPE,MFP.NPA_ID, STATUS.STATE, STATUS.CANCEL, STATUS.MSG_CANCEL FROM"
				+ " SCANCONTEXT,MFP,STATUS where SCANCONTEXT.CONTEXT_ID=MFP.CONTEXT_ID" + " and STATUS.CONTEXT_ID=MFP.CONTEXT_ID"
				+ " and MFP.IP_ADDRESS=? and " + "SCANCONTEXT.PROFILE_NAME=? and "
				+ "STATUS.STATE=2 ";
		conn = getConnection();
		stmt = conn.prepareStatement(selectStr);
		stmt.setString(1, mfpIPAdd);
		stmt.setString(2, profile);
		rs = stmt.executeQuery();

		// Unlike getAllScanContexts, this join also restores the NPA id. If several rows match,
		// each overwrites the previous one and the last row read is returned.
		while (rs.next()) {
			empty = false;
			scanContext.setContextID(rs.getLong("CONTEXT_ID"));
			scanContext.setProfileName(rs.getString("PROFILE_NAME"));
			scanContext.setOutputFileName(rs.getString("OUTPUT_FILE_NAME"));
			scanContext.setListenerPort(rs.getInt("LISTENER_PORT"));
			scanContext.setIconFile(rs.getString("ICON_FILE"));
			scanContext.setDownIconFile(rs.getString("DOWN_ICON_FILE"));
			String settings = rs.getString("SETTINGS");
			sm = getScanSettingsAsMap(settings);
			scanSettings.setScanSettings(sm);
			scanContext.setSettings(scanSettings);

			mfp = new MFP(rs.getString("IP_ADDRESS"), rs.getInt("FAMILY_TYPE"));
			mfp.setNpaId(rs.getInt("NPA_ID"));
			scanContext.setMFP(mfp);
		}
		rs.close();
		stmt.close();
		conn.close();
		// The empty flag, not the object, signals no match, because scanContext was created before
		// the query ran.
		if (empty)
			scanContext = null;
		return scanContext;
	}

	/**
	 * Joins each entry as key=value followed by '&' in the map's iteration order. Keys and values
	 * must be Strings and must not contain '&' or '=' if getScanSettingsAsMap is to rebuild the
	 * same map.
	 */
	public String getScanSettingsAsString(Map sm) {
		String settings = "";
		Iterator it = sm.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			String val = (String) sm.get(key);
			settings = settings + key + "=" + val + "&";
		}

		// Example: {res=300, color=gray} builds "res=300&color=gray&", and cutting at the last '&'
		// gives "res=300&color=gray". The map needs at least one entry, because on an empty string
		// lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
		settings = settings.substring(0, settings.lastIndexOf("&"));
		return settings;
	}

	/**
	 * Inverse of getScanSettingsAsString. Example: "res=300&color=gray" splits into "res=300" and
	 * "color=gray", giving res->300 and color->gray. A later duplicate key overwrites an earlier
	 * one.
	 */
	public  Map getScanSettingsAsMap(String settings) {
		Map sm = new HashMap();
		String[] keyVal = settings.split("&");
		for (int i = 0; i < keyVal.length; i++) {
			String[] token = keyVal[i].split("=");
			// Only the first two '=' tokens are used, so "a=b=c" stores a->b. A pair with nothing
			// after '=' splits into a single token, and token[1] then throws
			// ArrayIndexOutOfBoundsException.
			sm.put(token[0], token[1]);
		}
		return sm;
	}

	/**
	 * Starts the job at state 1 with both cancel flags cleared; the literals fill the three STATUS
	 * columns after the ID in table order. Unlike the other methods, it catches any Exception.
	 */
	public  void createStatus(long contextID) {
		Connection conn = null;
		PreparedStatement preStmt = null;
		String insertStr = "insert into STATUS values (?,1,0,0)";
		try {
			conn = getConnection();
			if (conn != null) {
				preStmt = conn.prepareStatement(insertStr);
				preStmt.setLong(1, contextID);
				preStmt.executeUpdate();
				preStmt.close();
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null when no STATUS row exists. Nonzero flag columns map to true, and each resource
	 * is closed in its own try so that one failed close does not skip the rest.
	 */
	public  ScanJobState getScanJobState(long contextID) {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String selectStr = "SELECT * FROM STATUS where CONTEXT_ID=" + String.valueOf(contextID);
		ScanJobState scJob = null;
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(selectStr);
			while (rs.next()) {
				long ctx = rs.getLong("CONTEXT_ID");
				int state = rs.getInt("STATE");
				boolean cancel = (rs.getInt("CANCEL") != 0);
				boolean msg_cancel = (rs.getInt("MSG_CANCEL") != 0);
				scJob = new ScanJobState(ctx, state, cancel, msg_cancel);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return scJob;
	}

	/**
	 * With no where clause, this sets CANCEL on every STATUS row, so isCancel returns true for
	 * every existing job afterwards.
	 */
	public void cancelAll() {

		Connection conn = null;

		Statement stmt = null;
		try {
			conn = getConnection();
			stmt = conn.createStatement();

			stmt.executeUpdate("Update STATUS set CANCEL=1");
			stmt.close();
			conn.close();

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Defaults to true, so a missing STATUS row or a failed query reads as cancelled.
	 */
	public  boolean isCancel(long idContext) {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		boolean cancel = true;
		String select = "select CANCEL from STATUS where CONTEXT_ID=" + String.valueOf(idContext);

		try {
			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(select);
			while (rs.next()) {
				int flag = rs.getInt("CANCEL");
				if (flag == 0)
					cancel = false;
				else
					cancel = true;
			}
			stmt.close();
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return cancel;
	}

	/**
	 * The boolean is stored as 1 or 0, which isCancel and getScanJobState read back as
	 * nonzero-is-true.
	 */
	public  void setCancel(long idContext, boolean flag) {

		int cancel = 0;
		String update = "Update STATUS set CANCEL=? where CONTEXT_ID=?";
		if (flag == true)
			cancel = 1;
		else
			cancel = 0;
		try {
			Connection conn = null;
			PreparedStatement preStmt = null;
			conn = getConnection();
			preStmt = conn.prepareStatement(update);
			preStmt.setInt(1, cancel);
			preStmt.setLong(2, idContext);
			preStmt.executeUpdate();
			preStmt.close();
			conn.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

	}
   //set the scan state of the current context 
	public void setScanState(long contextID, int state) {
		Connection conn = null;
		PreparedStatement preStmt = null;
		String update = "Update STATUS set STATUS.STATE=? where STATUS.CONTEXT_ID=?";
		try {
			conn = getConnection();
			preStmt = conn.prepareStatement(update);
			preStmt.setInt(1, state);
			preStmt.setLong(2, contextID);
			preStmt.executeUpdate();
			preStmt.close();
			conn.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Returns 0 when no row exists or the query fails; this differs from state 1, which
	 * createStatus writes, and from state 2, which the address lookup requires.
	 */
	public int getScanState(long contextID) {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String select = "select STATUS.STATE from STATUS where STATUS.CONTEXT_ID=" + String.valueOf(contextID);
		int state = 0;
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(select);
			while (rs.next()) {
				state = rs.getInt("STATE");
			}
			rs.close();
			stmt.close();
			conn.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return state;
	}

	/**
	 * Removes the SCANCONTEXT row and then the MFP row on one statement; if the first delete
	 * throws, the second is skipped. The STATUS row stays until deleteScanState runs.
	 */
	public void deleteScanContext(long contextID) {
		Connection conn = null;
		Statement stmt = null;

		String strDelSC = "delete from SCANCONTEXT where SCANCONTEXT.CONTEXT_ID=" + String.valueOf(contextID);
		String strDelMFP = "delete from MFP where MFP.CONTEXT_ID=" + String.valueOf(contextID);
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			stmt.executeUpdate(strDelSC);
			stmt.executeUpdate(strDelMFP);
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	public void deleteScanState(long contextID) {
		Connection conn = null;
		Statement stmt = null;

		String strDelStatus = "delete from STATUS where STATUS.CONTEXT_ID=" + String.valueOf(contextID);

		try {
			conn = getConnection();
			stmt = conn.createStatement();
			stmt.executeUpdate(strDelStatus);
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (stmt != null)
					stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * colName is placed into the SQL text as given. Only OUTPUT_FILE_NAME and SETTINGS, matched
	 * ignoring case, get a value from the context; for any other name, value stays null and that
	 * null is what gets written.
	 */
	public void updateScanContext(long idContext, String colName, ScanContext scanContext) {
		Connection conn = null;
		PreparedStatement preStmt = null;
		String update = "Update SCANCONTEXT set " + colName + "=? where SCANCONTEXT.CONTEXT_ID=?";
		String value = null;
		if (colName.equalsIgnoreCase("OUTPUT_FILE_NAME")) {
			value = scanContext.getOutputFileName();
		}
		if (colName.equalsIgnoreCase("SETTINGS")) {
			value = getScanSettingsAsString(scanContext.getSettings().getScanSettings());
		}

		try {
			conn = getConnection();
			preStmt = conn.prepareStatement(update);
			preStmt.setString(1, value);
			preStmt.setLong(2, idContext);
			preStmt.executeUpdate();
			preStmt.close();
			conn.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes both icon columns in one statement, so they change together.
	 */
	public void updateIcon(long idContext, ScanContext scanContext) {
		Connection conn = null;
		PreparedStatement preStmt = null;
		String update = "Update SCANCONTEXT set ICON_FILE=? , DOWN_ICON_FILE=?  where SCANCONTEXT.CONTEXT_ID=?";
		try {
			conn = getConnection();
			preStmt = conn.prepareStatement(update);
			preStmt.setString(1, scanContext.getIconFile());
			preStmt.setString(2, scanContext.getDownIconFile());
			preStmt.setLong(3, idContext);
			preStmt.executeUpdate();
			preStmt.close();
			conn.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The array size comes from a count of SCANCONTEXT rows taken before the join with MFP runs;
	 * contexts without an MFP row are left out of the join and leave null slots at the end of the
	 * array. The MFP objects built here carry only the address and family.
	 */
	public ScanContext[] getAllScanContexts() throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		int rowCount = getNumberofScanContext();
		String selectStr = "select SCANCONTEXT.CONTEXT_ID, SCANCONTEXT.PROFILE_NAME, SCANCONTEXT.OUTPUT_FILE_NAME,"
				+ "SCANCONTEXT.LISTENER_PORT,SCANCONTEXT.ICON_FILE,SCANCONTEXT.DOWN_ICON_FILE,"
				+ "SCANCONTEXT.SETTINGS, MFP.IP_ADDRESS, MFP.FAMILY_TYPE "
				+ "from SCANCONTEXT, MFP where SCANCONTEXT.CONTEXT_ID=MFP.CONTEXT_ID " + "";

		conn = getConnection();
		stmt = conn.createStatement();
		rs = stmt.executeQuery(selectStr);
		int index = 0;
		ScanContext[] scList = new ScanContext[rowCount];
		while (rs.next()) {
			scList[index] = new ScanContext();
			scList[index].setContextID(rs.getLong("CONTEXT_ID"));
			scList[index].setProfileName(rs.getString("PROFILE_NAME"));
			scList[index].setOutputFileName(rs.getString("OUTPUT_FILE_NAME"));
			scList[index].setIconFile(rs.getString("ICON_FILE"));
			scList[index].setDownIconFile(rs.getString("DOWN_ICON_FILE"));
			scList[index].setListenerPort(rs.getInt("LISTENER_PORT"));
			ScanSettings settings = new ScanSettings();
			String scSettings = rs.getString("SETTINGS");
			Map sm = getScanSettingsAsMap(scSettings);
			settings.setScanSettings(sm);
			scList[index].setSettings(settings);
			MFP mfp = new MFP(rs.getString("IP_ADDRESS"), rs.getInt("FAMILY_TYPE"));
			scList[index].setMFP(mfp);
			index++;

		}
		rs.close();
		stmt.close();
		conn.close();
		return scList;
	}

	/**
	 * Reads the single count value by the column label COUNT.
	 */
	public int getNumberofScanContext() throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		int count = 0;
		String selectStr = "select count(SCANCONTEXT.CONTEXT_ID) from SCANCONTEXT ";

		conn = getConnection();
		stmt = conn.createStatement();
		rs = stmt.executeQuery(selectStr);

		while (rs.next()) {
			count = rs.getInt("COUNT");

		}
		rs.close();
		stmt.close();
		conn.close();
		return count;
	}

	/**
	 * Each call registers another JVM shutdown hook that deletes this context's SCANCONTEXT and
	 * MFP rows when the JVM exits normally; the STATUS row is kept, and the hook does not run if
	 * the process is killed forcibly.
	 */
	public void deleteScanContextOnShutdown(final long contextID) {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				deleteScanContext(contextID);
			}
		});
	}

	/**
	 * Same as isCancel but for MSG_CANCEL: a missing row or failed query reads as true.
	 */
	public boolean isMsgCancel(long contextID) {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		boolean cancel = true;
		String select = "select MSG_CANCEL from STATUS where CONTEXT_ID=" + String.valueOf(contextID);

		try {
			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(select);
			while (rs.next()) {
				int flag = rs.getInt("MSG_CANCEL");
				if (flag == 0)
					cancel = false;
				else
					cancel = true;
			}
			stmt.close();
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return cancel;
	}

	/**
	 * Stores the message-cancel flag as 1 or 0, following the same convention as setCancel.
	 */
	public void setMsgCancel(long contextID, boolean flag) {

		int cancel = 0;
		String update = "Update STATUS set MSG_CANCEL=? where CONTEXT_ID=?";
		if (flag == true)
			cancel = 1;
		else
			cancel = 0;
		try {
			Connection conn = null;
			PreparedStatement preStmt = null;
			conn = getConnection();
			preStmt = conn.prepareStatement(update);
			preStmt.setInt(1, cancel);
			preStmt.setLong(2, contextID);
			preStmt.executeUpdate();
			preStmt.close();
			conn.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Writes state and both flags from the job state in one update. The row is chosen by the
	 * contextID argument, not by any ID held inside scJobState.
	 */
	public void updateAllScanState(long contextID, ScanJobState scJobState) {
		Connection conn = null;
		PreparedStatement pStmt = null;
		int state = scJobState.getState();
		int cancel = (scJobState.isCancel()) ? 1 : 0;
		int msg_cancel = (scJobState.isMsg_cancel()) ? 1 : 0;
		String updateAll = "Update STATUS set STATE=?, CANCEL=?, MSG_CANCEL=?  where CONTEXT_ID=?";
		try {
			conn = getConnection();
			pStmt = conn.prepareStatement(updateAll);

			pStmt.setInt(1, state);
			pStmt.setInt(2, cancel);
			pStmt.setInt(3, msg_cancel);
			pStmt.setLong(4, contextID);
			pStmt.executeUpdate();
		} catch (SQLException sqlex) {
			sqlex.printStackTrace();
		} finally {
			try {
				if (pStmt != null)
					pStmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			try {
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

}
