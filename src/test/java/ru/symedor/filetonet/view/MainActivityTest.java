/*
 * Covers MainActivity: first-start setup, the upgrade of a version 7003 database, file picks, row
 * clicks, each row's popup actions and both menus. Rows are seeded through store, and each row
 * view is built fresh from the list's adapter before its buttons are clicked. Started and stopped
 * services and activities are read from the app's shadow, so queues are cleared where startup
 * would otherwise hide the intent under test.
 */
package ru.symedor.filetonet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

import ru.prpaha.utilcommons.filesystem.filedialog.FileDialog;
import ru.symedor.filetonet.AppTestBase;
import ru.symedor.filetonet.R;
import ru.symedor.filetonet.UploadService;
import ru.symedor.filetonet.domain.StoredFile;
import ru.symedor.filetonet.domain.UploadStatus;
import ru.symedor.filetonet.service.FileManagementService;
import ru.symedor.filetonet.service.LocalContext;

public class MainActivityTest extends AppTestBase {

	/**
	 * setup takes the activity through create, start and resume.
	 */
	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static ListView list(MainActivity main) {
		return (ListView) main.findViewById(R.id.filesList);
	}

	/**
	 * Builds a new view for the row with no view to reuse, so clicks reach that view's buttons.
	 */
	private static View row(MainActivity main, int position) {
		return list(main).getAdapter().getView(position, null, list(main));
	}

	/** Each file stored starts a second later, so the list shows it first. */
	private StoredFile store(String name, UploadStatus status, String link) throws Exception {
		File file = file(name, 10);
		// Start time is now plus one second per row already stored: the third row stored gets now
		// + 2000 ms.
		Date start = new Date(System.currentTimeMillis() + 1000 * FileManagementService.getFileManagementService(app).getFiles().size());
		StoredFile stored = new StoredFile(null, Uri.fromFile(file), status, start, null, 0, file, 10, name);
		FileManagementService.getFileManagementService(app).merge(stored);
		// The link is set after the first merge and saved by the second one.
		stored.setLink(link);
		return FileManagementService.getFileManagementService(app).merge(stored);
	}

	@Test
	public void firstStartGivesUserIdShowsHintAndStartsUploads() {
		MainActivity main = start();

		LocalContext settings = LocalContext.getInstance(app);
		// The first start creates a 16-character user id and saves version 7007.
		assertEquals(16, settings.getUserId().length());
		assertEquals(7007, settings.getProgramVersion());
		// With no rows, the hint to add a file is shown.
		assertEquals(View.VISIBLE, main.findViewById(R.id.add_file_wrapper).getVisibility());
		// Startup starts UploadService.
		assertEquals(UploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void version7003GetsFileSizeAndNameColumnsFilledFromTheFiles() throws Exception {
		File old = file("old.txt", 42);
		// Recreates the table as it stood in version 7003, with no file size or name columns.
		SQLiteDatabase db = app.openOrCreateDatabase("File2Net", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE stored_file (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri VARCHAR(255), status VARCHAR(25),"
				+ " startDate NUMERIC, endDate NUMERIC, countReps INTEGER, link VARCHAR(255), secret_key VARCHAR(255),"
				+ " server_url VARCHAR(255), sessionId VARCHAR(255), expiryDate NUMERIC, partSize INTEGER, uploadedSize NUMERIC)");
		// One cancelled row that has only its Uri, a start date of 1 and no retries.
		db.execSQL("INSERT INTO stored_file (uri, status, startDate, countReps) VALUES (?, 'ERROR_CANCELED', 1, 0)",
				new Object[] { Uri.fromFile(old).toString() });
		db.close();
		// Marks 7003 as the version last run, so startup takes the upgrade path.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("program_version", 7003).commit();

		MainActivity main = start();

		StoredFile stored = FileManagementService.getFileManagementService(app).getFiles().get(0);
		// Size and name are filled from the file on disk: 42 bytes, "old.txt".
		assertEquals(42, stored.getFileSize());
		assertEquals("old.txt", stored.getFileName());
		assertEquals("old.txt", ((TextView) row(main, 0).findViewById(R.id.title)).getText().toString());
		// A cancelled row shows the short failure status.
		assertEquals(app.getString(R.string.short_upload_status_fail),
				((TextView) row(main, 0).findViewById(R.id.status)).getText().toString());
		// With a row present the hint is INVISIBLE.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.add_file_wrapper).getVisibility());
		// An upgrade is not a first start, so no user id is created.
		assertNull(LocalContext.getInstance(app).getUserId());
	}

	@Test
	public void fileDialogPickIsStoredShownFirstAndSentToTheService() throws Exception {
		store("older.txt", UploadStatus.UPLOADED, "http://link");
		File picked = file("picked.bin", 100);
		MainActivity main = start();
		// Drops the service started at startup, so the next one seen comes from the pick.
		shadowOf(app).clearStartedServices();

		main.getFileForUpload(null);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		// Runs the library's file dialog on the pick intent and clicks the entry named picked.bin.
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, pick).setup().get();
		ListView entries = dialog.getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entries.getItemAtPosition(i).equals("picked.bin")) {
				entries.performItemClick(null, i, i);
			}
		}
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		// Hands the dialog's own result back to MainActivity.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());

		// The new pick sits above the older row at position 0.
		StoredFile top = (StoredFile) list(main).getAdapter().getItem(0);
		assertEquals("picked.bin", top.getFileName());
		assertEquals(UploadStatus.NOT_UPLOADED, FileManagementService.getFileManagementService(app)
				.getFileById(top.getId()).getStatus());
		StoredFile sent = shadowOf(app).getNextStartedService().getParcelableExtra(Intent.EXTRA_SUBJECT);
		// The service intent carries the same row that the list shows.
		assertEquals(top, sent);
	}

	@Test
	public void emptyOrMissingPickIsRefusedWithItsToast() throws Exception {
		MainActivity main = start();
		main.getFileForUpload(null);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;

		// A zero-byte pick is refused with error_length_file.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("RESULT_FILE", file("empty.bin", 0).getPath()));
		assertEquals(app.getString(R.string.error_length_file), ShadowToast.getTextOfLatestToast());
		// A missing path is refused with error_get_file.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("RESULT_FILE", "/no/such/file"));
		assertEquals(app.getString(R.string.error_get_file), ShadowToast.getTextOfLatestToast());

		// Neither refused pick leaves a row.
		assertTrue(FileManagementService.getFileManagementService(app).getFiles().isEmpty());
	}

	@Test
	public void rowClickOpensAnUploadedLinkAndOtherwiseToasts() throws Exception {
		store("waiting.txt", UploadStatus.NOT_UPLOADED, null);
		// Stored second, so its later start time puts it at position 0.
		store("done.txt", UploadStatus.UPLOADED, "http://files/done.txt");
		MainActivity main = start();

		// Clicking an uploaded row opens its link with ACTION_VIEW.
		list(main).performItemClick(null, 0, 0);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://files/done.txt"), view.getData());

		// The not-uploaded row at position 1 only shows the menu_not_available toast.
		list(main).performItemClick(null, 1, 1);
		assertEquals(app.getString(R.string.menu_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadedRowPopupCopiesTheLinkAndRemovesFromDevice() throws Exception {
		StoredFile done = store("done.txt", UploadStatus.UPLOADED, "http://files/done.txt");
		MainActivity main = start();

		row(main, 0).findViewById(R.id.contextBtn).performClick();
		// Copying puts the link on the clipboard and shows copy_to_buffer_info.
		clickPopupItem(R.string.copy_link_to_buffer);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://files/done.txt", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(app.getString(R.string.copy_to_buffer_info), ShadowToast.getTextOfLatestToast());

		row(main, 0).findViewById(R.id.contextBtn).performClick();
		clickPopupItem(R.string.remove_file);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The negative button removes the row from the device only.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Lets the main looper run the removal before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(FileManagementService.getFileManagementService(app).getFileById(done.getId()));
		assertEquals(0, list(main).getAdapter().getCount());
		// Once the last row is gone, the hint is visible again.
		assertEquals(View.VISIBLE, main.findViewById(R.id.add_file_wrapper).getVisibility());
	}

	@Test
	public void cancelledRowRetriesWithClearedFieldsAndOtherRowsCancel() throws Exception {
		StoredFile waiting = store("waiting.txt", UploadStatus.UPLOADING, null);
		// Stored second, so this cancelled row is at position 0, and the uploading row is at
		// position 1.
		StoredFile cancelled = store("cancelled.txt", UploadStatus.ERROR_CANCELED, null);
		cancelled.setSessionId("old");
		cancelled.setUploadedSize(5);
		// Leftover session and progress, which a retry must clear.
		FileManagementService.getFileManagementService(app).merge(cancelled);
		MainActivity main = start();
		// Drops the startup service intent, so the next one seen comes from the retry.
		shadowOf(app).clearStartedServices();

		row(main, 0).findViewById(R.id.contextBtn).performClick();
		// Retrying resets the status to NOT_UPLOADED, clears the session and uploaded size, and
		// sends the row to the service.
		clickPopupItem(R.string.repeat_upload);
		StoredFile retried = FileManagementService.getFileManagementService(app).getFileById(cancelled.getId());
		assertEquals(UploadStatus.NOT_UPLOADED, retried.getStatus());
		assertNull(retried.getSessionId());
		assertEquals(0, retried.getUploadedSize());
		assertEquals(retried, shadowOf(app).getNextStartedService().getParcelableExtra(Intent.EXTRA_SUBJECT));

		row(main, 1).findViewById(R.id.contextBtn).performClick();
		// The popup of an uploading row offers a single item.
		assertEquals(1, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
		// Cancelling deletes the row rather than marking it cancelled.
		clickPopupItem(R.string.cancel_file);
		assertNull(FileManagementService.getFileManagementService(app).getFileById(waiting.getId()));
		assertEquals(1, list(main).getAdapter().getCount());
	}

	@Test
	public void menuOpensTutorialAndAboutAndExitStopsTheService() {
		MainActivity main = start();

		// The options menu's tutorial item starts TutorialActivity.
		shadowOf(main).clickMenuItem(R.id.tutorial);
		assertEquals(TutorialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The popup anchored on the list holds the about item.
		main.showMenu(main.findViewById(R.id.filesList));
		clickPopupItem(R.string.about);
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(About.class.getName(), about.getComponent().getClassName());
		About screen = Robolectric.buildActivity(About.class, about).setup().get();
		// The About screen shows version 7007 in about_version.
		assertEquals(app.getString(R.string.about_version, 7007),
				((TextView) screen.findViewById(R.id.version)).getText().toString());

		assertFalse(main.isFinishing());
		// Exit stops UploadService and finishes the activity.
		shadowOf(main).clickMenuItem(R.id.exit);
		assertEquals(UploadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
