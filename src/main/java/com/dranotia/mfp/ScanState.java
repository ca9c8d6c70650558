package com.dranotia.mfp;

/**
 * Values run from 1 to 4 in the order a profile goes through its stages, and none of them is 0.
 */
public interface ScanState
{
	/**
	 * Constant for the profile context state.
	 */
	public static final int PROFILE_CONTEXT = 0x1;

	/**
	 * Constant used for calling CALLBACK when upload profile is done.
	 */
	public static final int PROFILE_UPLOAD = 0x2;

	/**
	 * Constant used for calling CALLBACK when execute profile is done.
	 */
	public static final int PROFILE_EXECUTE = 0x3;

	/**
	 * Constant used for calling CALLBACK when remove profile is done.
	 */
	public static final int PROFILE_COMPLETE = 0x4;

}
