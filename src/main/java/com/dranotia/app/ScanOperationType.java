package com.dranotia.app;

/**
   This interface contains the literals identifying the type of operation perfomed through commandline.
 */
interface ScanOperationType
{
	/** To indicate type as scan operation. */
	public int COMMANDLINE_SCAN = 1;
	/** To indicate type as remove profile operation. */
	public int COMMANDLINE_REMOVE = 2;
	/** To indicate type as print version operation. */
	public int COMMANDLINE_VER = 3;
}
