/*
 * Stand-in for the maker's utilcommons library, which no registry serves: the app's settings in
 * its default shared preferences.
 */
package ru.prpaha.utilcommons.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class PropertiesBase {
	protected SharedPreferences preferences;
	protected SharedPreferences.Editor editor;

	public PropertiesBase(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();
	}

	protected void commit() {
		editor.commit();
	}
}
