/*
 * Holds the name of the app's custom permission for push messages.
 */
package com.telvitor.bodyguards_xiaodao;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.telvitor.bodyguards.permission.JPUSH_MESSAGE";
	}
}
