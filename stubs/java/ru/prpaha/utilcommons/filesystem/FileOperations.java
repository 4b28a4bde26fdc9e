/*
 * Stand-in for the maker's utilcommons library, which no registry serves: files behind URIs and
 * readable sizes.
 */
package ru.prpaha.utilcommons.filesystem;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.text.DecimalFormat;

public class FileOperations {
	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * A content: URI gives the file its provider names in the _data column; any other URI, or a
	 * provider without that column, gives the URI's path.
	 */
	public static File getFileFromUri(Context context, Uri uri) {
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null,
						null, null);
				if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
					return new File(cursor.getString(0));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return new File(uri.getPath() == null ? "" : uri.getPath());
	}

	/**
	 * The size in the largest unit it reaches, e.g. 1536 gives "1.50 KB" with a "#,##0.00" format.
	 */
	public static String getFileSize(long size, DecimalFormat format) {
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return format.format(value) + " " + UNITS[unit];
	}
}
