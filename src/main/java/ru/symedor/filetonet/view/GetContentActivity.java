/*
 * Dialog activity that accepts a shared file or shared text, asks the user to confirm, then starts
 * UploadService with the file and follows its broadcasts. Before that, onCreate runs Unpacker
 * whenever the stored program version differs from the build. It then resolves the incoming intent
 * to a local File, writing shared text to a temporary .txt file, and refuses paths that are
 * missing, empty or inside the app's data directory. onUploadClick saves the file, registers the
 * receiver and starts the service. The receiver switches between the progress, success and failure
 * blocks only for broadcasts about this same file.
 */
package ru.symedor.filetonet.view;

import static ru.symedor.filetonet.utils.ConnectionParamsHolder.ACTION_PARAM;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.FATAL_ERROR_UPLOAD_ACTION;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.FINISH_UPLOAD_ACTION;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.PROGRESS_UPLOAD_ACTION;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.SECONDARY_OBJECT_PARAM;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.START_UPLOAD_ACTION;
import static ru.symedor.filetonet.utils.ConnectionParamsHolder.UPLOAD_CLIENT_BROADCAST_FILTER;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import ru.symedor.filetonet.R;
import ru.symedor.filetonet.UploadService;
import ru.symedor.filetonet.domain.StoredFile;
import ru.symedor.filetonet.domain.UploadStatus;
import ru.symedor.filetonet.service.FileManagementService;
import ru.symedor.filetonet.service.LocalContext;
import ru.symedor.filetonet.utils.LogUtil;
import ru.symedor.filetonet.utils.RandomGenerator;
import ru.symedor.filetonet.utils.Unpacker;
import ru.prpaha.utilcommons.StringUtils;
import ru.prpaha.utilcommons.Utils;
import ru.prpaha.utilcommons.filesystem.FileOperations;
import ru.prpaha.viewcommons.utils.DisplayUtils;

public class GetContentActivity extends Activity {
	/**
	 * Custom action that onCreate accepts in the same way as ACTION_SEND.
	 */
	private final static String						GET_CONTENT_ACTION	= "ru.symedor.filetonet.intent.action.SEND";
	
	private FileManagementService					fileManagementService;
	
	private TextView											uploadLabel;
	private ProgressBar										progressBar;
	private TextView											linkTextView;
	private TextView											statusTextView;
	/**
	 * init sets only one of the two clipboard managers, chosen by SDK level, and the other stays
	 * null; onCopyClick uses the same SDK test to pick the one that was set.
	 */
	private android.text.ClipboardManager	oldClipboardManager;
	private ClipboardManager							newClipboardManager;
	private LinearLayout									progressBlock;
	private LinearLayout									uploadSuccessBlock;
	private LinearLayout									uploadFailBlock;
	private LinearLayout									bottomButtons;
	private LinearLayout									titleBlock;
	
	/**
	 * Built in onCreate and replaced by the merge result in onUploadClick. Each receiver branch
	 * compares the broadcast's file with it through equals. It stays null if onCreate finished
	 * early.
	 */
	private StoredFile										file;
	private LocalContext									lContext;
	/**
	 * Reads the action from ACTION_PARAM. START, FINISH and FATAL broadcasts carry the file in
	 * EXTRA_SUBJECT. PROGRESS carries the file in SECONDARY_OBJECT_PARAM and a double progress
	 * value in EXTRA_SUBJECT. Broadcasts about any other file change nothing.
	 */
	private BroadcastReceiver							clientBroadcast				= new BroadcastReceiver() {
																																public void onReceive(Context context,
																																		Intent intent) {
																																	if (intent != null) {
																																		String action = intent.getStringExtra(ACTION_PARAM);
																																		if (!StringUtils.isEmpty(action)) {
																																			if (action.equals(START_UPLOAD_ACTION)) {
																																				StoredFile file = intent
																																						.getParcelableExtra(Intent.EXTRA_SUBJECT);
																																				if (file.equals(GetContentActivity.this.file)) {
																																					statusTextView
																																							.setText(R.string.upload_status_process);
																																					// Leaves the indeterminate spinner mode so that
																																					// later setProgress values are drawn.
																																					progressBar.setIndeterminate(false);
																																					uploadFailBlock.setVisibility(View.GONE);
																																					uploadSuccessBlock
																																							.setVisibility(View.GONE);
																																					progressBlock.setVisibility(View.VISIBLE);
																																					titleBlock.setVisibility(View.VISIBLE);
																																				}
																																			}
																																			if (action.equals(FINISH_UPLOAD_ACTION)) {
																																				StoredFile file = intent
																																						.getParcelableExtra(Intent.EXTRA_SUBJECT);
																																				if (file.equals(GetContentActivity.this.file)) {
																																					// The link is taken from the broadcast's copy of the
																																					// file; onCopyClick and onShareClick read this text
																																					// later.
																																					linkTextView.setText(file.getLink());
																																					progressBlock.setVisibility(View.GONE);
																																					uploadFailBlock.setVisibility(View.GONE);
																																					titleBlock.setVisibility(View.GONE);
																																					uploadSuccessBlock
																																							.setVisibility(View.VISIBLE);
																																				}
																																			}
																																			if (action.equals(PROGRESS_UPLOAD_ACTION)) {
																																				StoredFile file = intent
																																						.getParcelableExtra(SECONDARY_OBJECT_PARAM);
																																				if (file.equals(GetContentActivity.this.file)) {
																																					// A missing extra gives 0. The int cast below
																																					// truncates the value, so 42.9 shows as 42.
																																					double progress = intent
																																							.getDoubleExtra(
																																									Intent.EXTRA_SUBJECT,
																																									0);
																																					statusTextView
																																							.setText(R.string.upload_status_process);
																																					progressBar.setIndeterminate(false);
																																					progressBar.setProgress((int) progress);
																																					progressBlock.setVisibility(View.VISIBLE);
																																					titleBlock.setVisibility(View.VISIBLE);
																																					uploadFailBlock.setVisibility(View.GONE);
																																					uploadSuccessBlock
																																							.setVisibility(View.GONE);
																																				}
																																			}
																																			if (action.equals(FATAL_ERROR_UPLOAD_ACTION)) {
																																				StoredFile file = intent
																																						.getParcelableExtra(Intent.EXTRA_SUBJECT);
																																				if (file.equals(GetContentActivity.this.file)) {
																																					// The upload label is cleared because the failure
																																					// block replaces the title block.
																																					uploadLabel.setText("");
																																					progressBlock.setVisibility(View.GONE);
																																					titleBlock.setVisibility(View.GONE);
																																					uploadSuccessBlock.setVisibility(View.GONE);
																																					uploadFailBlock
																																							.setVisibility(View.VISIBLE);
																																				}
																																			}
																																		}
																																	}
																																}
																															};
	
	public void onCancelClick(final View v) {
		finish();
	}
	
	@SuppressLint("NewApi")
	public void onCopyClick(final View v) {
		String link = linkTextView.getText().toString();
		if (!StringUtils.isEmpty(link)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				oldClipboardManager.setText(link);
			} else {
				ClipData clip = ClipData.newPlainText("download_link", link);
				newClipboardManager.setPrimaryClip(clip);
			}
			Toast.makeText(getApplicationContext(), R.string.copy_to_buffer_info, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void onGoMainClick(final View v) {
		// If none of the three blocks is visible, no upload has started yet, so leaving for the
		// main screen starts the upload first. The main screen is then opened with the refresh
		// flag set, and this dialog closes.
		if (progressBlock.getVisibility() != View.VISIBLE && uploadSuccessBlock.getVisibility() != View.VISIBLE
				&& uploadFailBlock.getVisibility() != View.VISIBLE)
			onUploadClick(v);
		Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
		mainIntent.putExtra(MainActivity.NEED_REFRESH_FILES_PARAM, true);
		startActivity(mainIntent);
		finish();
	}
	
	public void onShareClick(final View v) {
		String link = linkTextView.getText().toString();
		// An empty link sends nothing. Otherwise the link goes out as plain text through
		// ACTION_SEND.
		if (!StringUtils.isEmpty(link)) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, link);
			startActivity(intent);
		}
	}
	
	public void onUploadClick(final View v) {
		DisplayUtils.lockOrientation(this);
		// Hiding the bottom buttons removes the way to start the same upload a second time from
		// this dialog.
		bottomButtons.setVisibility(View.GONE);
		uploadFailBlock.setVisibility(View.GONE);
		uploadSuccessBlock.setVisibility(View.GONE);
		progressBlock.setVisibility(View.VISIBLE);
		titleBlock.setVisibility(View.VISIBLE);
		// The label is built before merge replaces the file field.
		uploadLabel.setText(getString(R.string.upload_file_label_action, file.getFile().getName()));
		IntentFilter clientBroadcastFilter = new IntentFilter(UPLOAD_CLIENT_BROADCAST_FILTER);
		// The receiver is registered before the service starts, so the first broadcasts about this
		// file are not missed.
		registerReceiver(clientBroadcast, clientBroadcastFilter);
		// The merged object replaces the field, so both the parcel sent to the service and the
		// receiver's equals checks use it.
		file = fileManagementService.merge(file);
		Intent uploadService = new Intent(getApplicationContext(), UploadService.class);
		// The cast selects the Parcelable overload of putExtra.
		uploadService.putExtra(Intent.EXTRA_SUBJECT, (Parcelable) file);
		startService(uploadService);
	}
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The theme is set before setContentView so that the layout is inflated with it.
			setTheme(android.R.style.Theme_Holo_Dialog);
		}
		setContentView(R.layout.confirm_upload_layout);
		lContext = LocalContext.getInstance(getApplicationContext());
		int programBuild = Utils.getProgramVersion(getApplicationContext());
		// The migration sees the old stored version, and the new build is saved only afterwards,
		// so it runs once for each version change.
		if (lContext.getProgramVersion() != programBuild) {
			new Unpacker(getApplicationContext(), lContext.getProgramVersion()).unpack();
			lContext.setProgramVersion(programBuild);
		}
		// init must run before the upload and copy handlers, which use the service and a clipboard
		// manager.
		init();
		titleBlock = (LinearLayout) findViewById(R.id.titleBlock);
		uploadLabel = (TextView) findViewById(R.id.upload_file_label);
		progressBlock = (LinearLayout) findViewById(R.id.progressBlock);
		statusTextView = (TextView) findViewById(R.id.status);
		uploadSuccessBlock = (LinearLayout) findViewById(R.id.uploadSuccessBlock);
		linkTextView = (TextView) findViewById(R.id.link);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		bottomButtons = (LinearLayout) findViewById(R.id.bottomButtons);
		uploadFailBlock = (LinearLayout) findViewById(R.id.uploadFailBlock);
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		// Only ACTION_SEND or the custom action with a non-null MIME type is handled; anything
		// else shows an error and closes.
		if ((action.equals(Intent.ACTION_SEND) || action.equals(GET_CONTENT_ACTION)) && type != null) {
			Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			File prFile = null;
			// With no stream, the shared text is written to a new file in the temp directory,
			// named by generateArchName with a .txt suffix.
			if (fileUri == null) {
				String data = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
				if (StringUtils.isEmpty(data)) {
					Toast.makeText(getApplicationContext(), R.string.error_get_file, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				prFile = new File(lContext.getTempDirectoryPath() + File.separator + RandomGenerator.generateArchName() + ".txt");
				try {
					prFile.createNewFile();
					// The finally block closes the writer even if the write fails. An IOException
					// from creating or writing the file shows the error and closes the dialog.
					BufferedWriter writer = new BufferedWriter(new FileWriter(prFile));
					try {
						writer.write(data);
						writer.flush();
					} finally {
						writer.close();
					}
					// The temp file's file URI is used as the stored file's URI, as if a stream
					// had been shared.
					fileUri = Uri.fromFile(prFile);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), R.string.error_get_file, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			} else {
				prFile = FileOperations.getFileFromUri(getApplicationContext(), fileUri);
				// A stream URI that resolves inside this app's own data directory is refused.
				if (isInsideAppDataDir(prFile)) {
					Toast.makeText(getApplicationContext(), R.string.error_get_file, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
			}
			// This check covers both branches. A missing file shows error_get_file and an empty
			// one shows error_length_file; both close the dialog without building a StoredFile.
			if (!prFile.exists()) {
				Toast.makeText(getApplicationContext(), R.string.error_get_file, Toast.LENGTH_LONG).show();
				finish();
			} else if (prFile.length() == 0) {
				Toast.makeText(getApplicationContext(), R.string.error_length_file, Toast.LENGTH_LONG).show();
				finish();
			} else {
				// The new record starts as NOT_UPLOADED with the current date, and its size and
				// name come from the resolved file.
				file = new StoredFile(null, fileUri, UploadStatus.NOT_UPLOADED, new Date(), null, 0, prFile, prFile.length(),
						prFile.getName());
				// This asking label is replaced by the action label in onUploadClick.
				uploadLabel.setText(getString(R.string.upload_file_label_question, prFile.getName()));
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.error_get_file, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		try {
			// The receiver is registered only after onUploadClick. Unregistering one that was
			// never registered throws IllegalArgumentException, which is ignored here.
			unregisterReceiver(clientBroadcast);
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	
	private void init() {
		fileManagementService = FileManagementService.getFileManagementService(getApplicationContext());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			oldClipboardManager = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		} else {
			newClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		}
	}
	
	private void printDebug(final Object obj) {
		// Output appears only when LogUtil's debug mode is on, and it is tagged with this
		// activity's class name.
		LogUtil.logDebug(obj, this);
	}
	
	private boolean isInsideAppDataDir(final File target) {
		try {
			// Canonical paths resolve symbolic links and .. segments before the comparison.
			String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = target.getCanonicalPath();
			// Matches the directory itself or anything under it. The added separator stops a
			// sibling from matching: with base /d/app, the path /d/app2/x is not inside.
			return path.equals(base) || path.startsWith(base + File.separator);
		} catch (IOException e) {
			// If either path cannot be resolved, the target counts as inside, so the file is
			// refused.
			return true;
		}
	}
	
}
