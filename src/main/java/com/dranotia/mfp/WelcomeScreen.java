package com.dranotia.mfp;

/**
 * Neither method declares a checked exception, so its boolean result is the caller's only report
 * of failure.
 */
public interface WelcomeScreen
{

	/**
	 * Uploads an icon for an application.
	 * @param applicationName name of the application to upload icon (scanback)
	 * @param icon created MFPIcon object of icon
	 * @param iconName name of the icon, it must be the same MFPIcon.getKey
	 * @param location the full path of the location from where the icon needs to be read
	 * @return true if the icon uploaded successfully, false otherwise
	 */
	boolean uploadIcon(String applicationName, MFPIcon icon, String iconName, String location);

	/**
	 * Removes an application's icon.
	 * @param applicationName name of the application to remove the icon from (scanback)
	 * @param iconName name of the icon, it must be the same MFPIcon.getKey
	 * @return true if the icon was removed successfully, false otherwise
	 */
	boolean removeIcon(String applicationName, String iconName);

}
