/*
 * Stand-in for the maker's utilcommons library, which no registry serves: a file picker. It lists
 * the folders and files of the external storage (with START_FROM_SD) or of the root folder, enters
 * a folder on a click, and returns a clicked file's path as RESULT_FILE with RESULT_OK.
 */
package ru.prpaha.utilcommons.filesystem.filedialog;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class FileDialog extends ListActivity {
	public static final String RESULT_FILE = "RESULT_FILE";
	private File[] entries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean fromSd = getIntent().getBooleanExtra("START_FROM_SD", false);
		show(fromSd ? Environment.getExternalStorageDirectory() : new File("/"));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		File entry = entries[position];
		if (entry.isDirectory()) {
			show(entry);
		} else {
			setResult(RESULT_OK, new Intent().putExtra(RESULT_FILE, entry.getAbsolutePath()));
			finish();
		}
	}

	private void show(File folder) {
		File[] listed = folder.listFiles();
		entries = listed == null ? new File[0] : listed;
		Arrays.sort(entries);
		String[] names = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			names[i] = entries[i].isDirectory() ? entries[i].getName() + File.separator : entries[i].getName();
		}
		if (getIntent().getBooleanExtra("OPTION_CURRENT_PATH_IN_TITLEBAR", false)) {
			setTitle(folder.getAbsolutePath());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}
}
