package com.dranotia.mfp;

import java.io.Serializable;

/**
 * Class which stores the port range configuration on the MFP. Configuring port
 * range is an optional MFP feature.
 */

public class PortRange implements Serializable {
	/**
	 * Class ID for Object Serialization
	 */
	private static final long serialVersionUID = 1L;

	/* Smallest allowed port on the MFP */
	protected static final int LOWER_ALLOWABLE_PORT_LIMIT = 1024;

	/* Highest allowed port on the MFP */
	protected static final int UPPER_ALLOWABLE_PORT_LIMIT = 65535;	
	
	/* Stores the Lower Limit of the Port Range in use */
	protected int lowerPortLimit;

	/* Stores the Upper Limit of the Port Range in use */
	protected int upperPortLimit;

	/* Stores the Status of the port range functionality */
	protected boolean portRangeEnabled = false;	
	
	/**
	 * Gets the Port Range Status<br>
	 * If Port Range is configured, then the upper and the lower port limit can
	 * be used to configure the ports, which can be used to receive the images
	 * on the MFP.
	 * 
	 * @return Port Range Status
	 */
	public boolean isPortRangeEnabled() {
		return portRangeEnabled;
	}

	/**
	 * Gets the lower port limit of the port range configuration on the MFP
	 * 
	 * @return Lower port limit
	 */
	public int getLowerPortLimit() {
		return lowerPortLimit;
	}

	/**
	 * Gets the upper port limit of the port range configuration on the MFP
	 * 
	 * @return Upper port limit
	 */
	public int getUpperPortLimit() {
		return upperPortLimit;
	}

	/**
	 * Checks Validity of Port Range<br>
	 * Port Range can be set, only if lowerPortLimit and upperPortLimit are
	 * greater than or equal to LOWER_ALLOWABLE_PORT_LIMIT and less than or equal
	 * to UPPER_ALLOWABLE_PORT_LIMIT and lowerPortLimit is less than
	 * upperPortLimit.
	 * 
	 * @return True If the Port Range is valid
	 * @return False If the Port Range is not valid
	 */

	protected boolean isValidPortRange(int lowerPort, int upperPort) {
		// Both limits are inclusive, from 1024 to 65535, and lower must be strictly below upper.
		// Checking lower against the minimum and upper against the maximum is enough, because
		// lower < upper bounds the other ends. Example: (5000, 5000) and (80, 9000) are rejected.
		boolean isValidPortRange = false;
		if (lowerPort >= LOWER_ALLOWABLE_PORT_LIMIT	&& upperPort <= UPPER_ALLOWABLE_PORT_LIMIT) {

			if (lowerPort < upperPort)
				isValidPortRange = true;
		}
		return isValidPortRange;
	}

	/**
	 * Setting of Port Range<br>
	 * 
	 * @param lowerPort
	 *            Lower Limit of Port Range
	 * @param upperPort
	 *            Upper Limit of Port Range
	 * @exception IllegalArgumentException
	 *                Detail message: "Illegal port range."
	 */
	public void setPortRange(int lowerPort, int upperPort) {

		// (-1, -1) disables the range but leaves the old limits stored, so the getters can still
		// return them while it is disabled.
		if (lowerPort == -1 && upperPort == -1) {
			portRangeEnabled = false;
		} else {
			// An invalid range throws and leaves the previous state unchanged.
			if (!isValidPortRange(lowerPort, upperPort)) {
				throw new IllegalArgumentException("Illegal port range.");
			} else {
				lowerPortLimit = lowerPort;
				upperPortLimit = upperPort;
				portRangeEnabled = true;
			}
		}
	}
}
