/*
 * Holds the folder name, under the external storage root, where score files live.
 */
package com.calrinex.sydedor.score;

public class Const {
	 public static final String SdPath="timeoff";
}
