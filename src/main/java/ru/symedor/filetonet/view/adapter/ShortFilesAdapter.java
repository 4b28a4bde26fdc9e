/*
 * Shows each StoredFile's name and formatted size in short_file_item rows, keeping the looked-up
 * views in a ViewHolder stored in the row's tag. Each row's remove button carries its StoredFile
 * as a tag. That tag is refreshed on every bind, so recycled rows point at the right file. The
 * list is held by reference and returned by getFiles.
 */
package ru.symedor.filetonet.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

import ru.symedor.filetonet.R;
import ru.symedor.filetonet.domain.StoredFile;
import ru.prpaha.utilcommons.filesystem.FileOperations;

public class ShortFilesAdapter extends BaseAdapter {
	class ViewHolder {
		TextView title;
		TextView fileLength;
		ImageView removeBtn;
	}

	/**
	 * Uses default-locale separators with grouping and exactly two decimals, the same format
	 * FilesAdapter uses for sizes.
	 */
	private DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
	private DecimalFormat fileSizeFormat = new DecimalFormat("#,##0.00",
			decimalFormatSymbols);
	private Context context;
	private LayoutInflater inflater;
	private List<StoredFile> files;

	public ShortFilesAdapter(Context context, LayoutInflater inflater,
			List<StoredFile> files) {
		this.context = context;
		this.inflater = inflater;
		this.files = files;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	public List<StoredFile> getFiles() {
		return files;
	}

	@Override
	public StoredFile getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// Set default content for item
		ViewHolder vh;
		// Views are looked up only when a row is first inflated; recycled rows reuse the holder
		// cached in their tag.
		if (row == null) {
			row = inflater.inflate(R.layout.short_file_item, parent, false);
			// Initalize View Holder
			vh = new ViewHolder();
			vh.title = (TextView) row.findViewById(R.id.title);
			vh.fileLength = (TextView) row.findViewById(R.id.fileLength);
			vh.removeBtn = (ImageView) row.findViewById(R.id.removeBtn);
			row.setTag(vh);
		} else {
			vh = (ViewHolder) row.getTag();
		}
		StoredFile file = getItem(position);
		// declare required data
		vh.title.setText(file.getFileName());
		vh.fileLength.setText(FileOperations.getFileSize(file.getFileSize(),
				fileSizeFormat));

		vh.removeBtn.setTag(file);
		return row;
	}
}
