/*
 * Stand-in for the maker's utilcommons library, which no registry serves: facts about the
 * installed app.
 */
package ru.prpaha.utilcommons;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils {
	/**
	 * The installed versionCode, or 0 when the package cannot be read.
	 */
	public static int getProgramVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
