/*
 * Holds per-app settings: the user id, the program version, and the state of the rating prompt.
 * Reads go through the inherited preferences object, and writes go through the inherited editor,
 * each followed by commit. One instance is shared and built lazily from a Context. When it is
 * built, it records the cache directory as the temp path.
 */
package ru.symedor.filetonet.service;

import android.content.Context;

import java.io.File;
import java.util.Date;

import ru.prpaha.utilcommons.storage.PropertiesBase;

public class LocalContext extends PropertiesBase {
	
	private static volatile LocalContext localContext;
	
	private String userIdParam = "userId";
	
	private String tempDir;
	
	private static final String FILE_TO_NET_DIRECTORY = "FileToNet";
	
	private static final String PROGRAM_VERSION_PARAM = "program_version";
	private static final String RATE_DATE_PARAM = "rate_date";
	private static final String SHOWN_RATE_PARAM = "shown_rate";
	
	public static LocalContext getInstance(Context context) {
		if (localContext != null) {
			return localContext;
		}
		
		synchronized (LocalContext.class) {
			if (localContext == null) {
				localContext = new LocalContext(context);
			}
			return localContext;
		}
	}
	
	/**
	 * The super call must run first, because the getters below rely on the preferences and editor
	 * it provides. The temp path must be set before the directory check that reads it.
	 */
	private LocalContext(Context context) {
		super(context);
		
		tempDir = context.getCacheDir().getAbsolutePath();
		
		File dir = new File(getTempDirectoryPath());
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
	
	public int getProgramVersion() {
		// -1 means no version has been saved yet.
		return preferences.getInt(PROGRAM_VERSION_PARAM, -1);
	}
	
	public Date getRateDate() {
		// When no date has been stored, the current time is returned, so a first call yields the
		// moment of the call.
		long time = preferences.getLong(RATE_DATE_PARAM, System.currentTimeMillis());
		return new Date(time);
	}
	
	public String getTempDirectoryPath() {
		return tempDir;
	}
	
	public String getUserId() {
		return preferences.getString(userIdParam, null);
	}
	
	public void setProgramVersion(int version) {
		editor.putInt(PROGRAM_VERSION_PARAM, version);
		commit();
	}
	
	public void setRateDate(Date date) {
		editor.putLong(RATE_DATE_PARAM, date.getTime());
		commit();
	}
	
	public void setShowRate(boolean isShow) {
		editor.putBoolean(SHOWN_RATE_PARAM, isShow);
		commit();
	}
	
	public void setUserId(String userId) {
		editor.putString(userIdParam, userId);
		commit();
	}
	
	public boolean shownRate() {
		return preferences.getBoolean(SHOWN_RATE_PARAM, false);
	}

}
