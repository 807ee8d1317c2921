/*
 * Integer codes that tag the photo, video and gallery media actions.
 */
package com.dalvazo.base;

public class BaseValues {

	// media flags
	public static final int ACTION_TAKE_PHOTO = 3;
	public static final int ACTION_TAKE_VIDEO = 4;
	public static final int GALLERY = 5;
}
