/*
 * Writes debug lines tagged with the owner's simple class name, only while DEBUG_MODE is true;
 * with it false, every call does nothing.
 */
package ru.symedor.filetonet.utils;

import android.util.Log;

public class LogUtil {
	private final static String	DEBUG_TAG	= "file2net";
	private final static Boolean	DEBUG_MODE	= false;
	
	public final static void logDebug(final Object log, final Object owner) { 
		if (DEBUG_MODE) {
			Log.d(DEBUG_TAG, owner.getClass().getSimpleName() + ". " + (log == null ? "null" : log.toString()));
		}
	}
	
}
