/*
 * Binds a list of StoredFile objects to recycled file_item rows. getView reuses each row's
 * ViewHolder and resets the parts that vary by status. It then picks the icon, short status text
 * and info line from the file's UploadStatus: waiting, failed, uploaded with a time or date,
 * uploading with an animated icon and a percentage, or blank for any other status. The file size
 * is always formatted through FileOperations, and the action view is tagged with the file. The
 * list is held by reference and returned by getFiles, so changes made through it appear on the
 * next bind.
 */
package ru.symedor.filetonet.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ru.symedor.filetonet.R;
import ru.symedor.filetonet.domain.StoredFile;
import ru.symedor.filetonet.domain.UploadStatus;
import ru.prpaha.utilcommons.filesystem.FileOperations;

public class FilesAdapter extends BaseAdapter {
	class ViewHolder {
		TextView title;
		TextView status;
		TextView info;
		TextView fileLength;
		LinearLayout context;
		ImageView statusImg;
	}
	/**
	 * The doubled quote in the pattern is a literal apostrophe placed before the two-digit year.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM ''yy");
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Both number formats share symbols from the default locale, so their grouping and decimal
	 * separators follow the device language.
	 */
	private DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
	private DecimalFormat progressFormat = new DecimalFormat("#,##0.00",decimalFormatSymbols);
	private DecimalFormat fileSizeFormat = new DecimalFormat("#,##0.00",decimalFormatSymbols);
	/**
	 * The animation is loaded once in the constructor, and this same instance is attached to every
	 * uploading row.
	 */
	private Animation uploadingAnimation;
	private Context context;
	private LayoutInflater inflater; 
	private List<StoredFile> files;
	
	public FilesAdapter(Context context,LayoutInflater inflater,List<StoredFile> files) {
		this.context = context;
		this.inflater = inflater;
		this.files = files;
		uploadingAnimation = AnimationUtils.loadAnimation(context, R.anim.uploading_btn);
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
		// Ids are plain positions, so they change whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// Set default content for item
		ViewHolder vh;
		// A fresh row is inflated and its child views are looked up once. A recycled row carries
		// its ViewHolder in its tag, which avoids calling findViewById on every bind.
		if (row == null) {
			row = inflater.inflate(R.layout.file_item, parent, false);
			// Initalize View Holder
			vh = new ViewHolder();
			vh.status = (TextView) row.findViewById(R.id.status);
			vh.title =  (TextView) row.findViewById(R.id.title);
			vh.context = (LinearLayout) row.findViewById(R.id.contextBtn);
			vh.info = (TextView) row.findViewById(R.id.info);
			vh.fileLength = (TextView) row.findViewById(R.id.fileLength);
			vh.statusImg = (ImageView) row.findViewById(R.id.statusImg);
			row.setTag(vh); 
		} else {
			vh = (ViewHolder) row.getTag();
		}
		StoredFile file = getItem(position);
		// declare required data
		vh.title.setText(file.getFileName());
		// set default upload status
		vh.statusImg.setAnimation(null);
		vh.info.setText("");
		// Files waiting for a retry and files not yet uploaded are shown the same way, as waiting.
		if (file.getStatus().equals(UploadStatus.ERROR_REPEATE)|| 
			file.getStatus().equals(UploadStatus.NOT_UPLOADED)) {
			vh.statusImg.setImageResource(R.drawable.wait_icon);
			vh.status.setText(R.string.short_upload_status_waiting);
		} else {
			if (file.getStatus().equals(UploadStatus.ERROR_CANCELED)) {
				vh.statusImg.setImageResource(R.drawable.error_icon);
				vh.status.setText(R.string.short_upload_status_fail);
			} else {
				if (file.getStatus().equals(UploadStatus.UPLOADED)) {
					vh.statusImg.setImageResource(R.drawable.success_icon);
					vh.status.setText(R.string.short_upload_status_finish);
					// When no end date is set, the start date is used instead. An age over
					// 86400000 ms (24 hours) shows the date, otherwise the time of day; for
					// example, a file finished 3 hours ago shows only its HH:mm time.
					Date now = new Date();
					if (file.getEndDate()==null) {
						if (now.getTime() - file.getStartDate().getTime() > DateUtils.DAY_IN_MILLIS)
							vh.info.setText(context.getString(R.string.info_template, dateFormat.format(file.getStartDate())));
						else
							vh.info.setText(context.getString(R.string.info_template, timeFormat.format(file.getStartDate())));
					}
					else
						if (now.getTime() - file.getEndDate().getTime() > DateUtils.DAY_IN_MILLIS)
							vh.info.setText(context.getString(R.string.info_template, dateFormat.format(file.getEndDate())));
						else
							vh.info.setText(context.getString(R.string.info_template, timeFormat.format(file.getEndDate())));
				} else {
					if (file.getStatus().equals(UploadStatus.UPLOADING)){
						vh.statusImg.setImageResource(R.drawable.upload_icon);
						vh.statusImg.setAnimation(uploadingAnimation);
						// Progress is shown with two decimals and a percent sign appended, so 42.5
						// becomes 42.50% in a locale that uses a dot.
						double progress = file.getUploadProgress();
						vh.status.setText(R.string.short_upload_status_process);
						vh.info.setText(context.getString(R.string.info_template, progressFormat.format(progress)+"%"));
					} else {
						// Any other status leaves the row with no icon and no status text.
						vh.statusImg.setImageBitmap(null);
						vh.status.setText(null);
					}
				}
			}
		}
		// The tag is set on every bind, so after recycling it always names the file now at this
		// position.
		vh.context.setTag(file);
		vh.fileLength.setText(FileOperations.getFileSize(file.getFileSize(),fileSizeFormat));
		return row;
	}
}
