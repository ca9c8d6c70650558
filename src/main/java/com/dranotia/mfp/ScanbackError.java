package com.dranotia.mfp;

/**
 * 0 means success and any other value means failure. Codes 1 to 9 are distinct, so a new code
 * needs an unused value to keep existing ones stable.
 */
public interface ScanbackError
{
	/**
	 * <code>OK</code> error code
	 */
	public static final int OK = 0;

	/**
	 * <code>ERROR_PORT_UNAVAILABLE </code> error code
	 */
	public static final int ERROR_PORT_UNAVAILABLE = 1;

	/**
	 * <code>ERROR_PROFILE_UPLOAD </code> error code
	 */
	public static final int ERROR_PROFILE_UPLOAD = 2;

	/**
	 * <code>ERROR_CONNECT </code> error code
	 */
	public static final int ERROR_CONNECT = 3;

	/**
	 * <code>ERROR_SOCKET </code> error code
	 */
	public static final int ERROR_SOCKET = 4;

	/**
	 * <code>ERROR_UNLICENSED_MFP </code> error code
	 */
	public static final int ERROR_UNLICENSED_MFP = 5;

	/**
	 * <code>ERROR_PROFILE_MISSING </code> error code
	 */
	public static final int ERROR_PROFILE_MISSING = 6;

	/**
	 * <code>ERROR_PROFILE_REMOVE </code> error code
	 */
	public static final int ERROR_PROFILE_REMOVE = 7;

	/**
	 * <code>ERROR_ICON_REMOVE </code> error code
	 */
	public static final int ERROR_ICON_REMOVE = 8;

	/**
	 * <code>ERROR_CANCEL_SCANNING </code> error code
	 */
	public static final int ERROR_CANCEL_SCANNING = 9;

}
