/*
 * Drives UploadService end to end against the local file host that AppTestBase starts. Each test
 * seeds StoredFile rows through FileManagementService, and some tests send parts straight through
 * NetworkManagementService first. The test then starts the service with startService and polls the
 * database with await until a status or field changes. Results are checked against the bytes the
 * host wrote under serverStorage/sessionId/fileName, and against toasts and progress broadcasts.
 * Helpers build rows in the states the app produces: not sent, partly sent, and uploaded whole.
 */
package ru.symedor.filetonet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.symedor.filetonet.domain.Session;
import ru.symedor.filetonet.domain.StoredFile;
import ru.symedor.filetonet.domain.UploadStatus;
import ru.symedor.filetonet.service.FileManagementService;
import ru.symedor.filetonet.service.LocalContext;
import ru.symedor.filetonet.service.NetworkManagementService;
import ru.symedor.filetonet.utils.ResultUpload;
import ru.symedor.filetonet.view.MainActivity;

/**
 * Uploads, server deletes and server checks against the stand-in of the upload servers.
 */
public class UploadServersTest extends AppTestBase {
	/**
	 * Part size the tests expect uploads to move in. Files are sized in multiples of it, and
	 * uploaded sizes are checked to fall on its boundaries.
	 */
	private static final int PART = 500000;

	/**
	 * Looked up on each call rather than kept in a field, since AppTestBase clears the singleton
	 * before every test.
	 */
	private FileManagementService files() {
		return FileManagementService.getFileManagementService(app);
	}

	/**
	 * Inserts a row with a null first argument and returns merge's result. Later lookups by getId
	 * go through that returned row.
	 */
	private StoredFile stored(File file, UploadStatus status) {
		return files().merge(new StoredFile(null, Uri.fromFile(file), status, new Date(), null, 0, file, file.length(),
				file.getName()));
	}

	/** A stored file whose session at the stand-in already holds its first part. */
	private StoredFile firstPartSent(File file, int uploadedSize) throws Exception {
		// Uses the app's own network client, so the part reaches the host exactly as the service
		// would send it.
		NetworkManagementService network = NetworkManagementService.getNetworkManagementService();
		// Opens a session sized to the whole file, as the service does before its first part.
		Session session = network.getServerForUpload(file.length());
		// Sends only the first part, trimmed from the file's bytes by Arrays.copyOf. For a
		// 1500000-byte file the range reads "0-499999/1500000".
		network.uploadFile(session.getServer(), "user", session.getSessionId(), file.getName(),
				"0-" + (PART - 1) + "/" + file.length(), Arrays.copyOf(Files.readAllBytes(file.toPath()), PART));
		// The session fields copied below let the service continue on that session instead of
		// opening a new one.
		StoredFile stored = stored(file, UploadStatus.UPLOADING);
		stored.setServerUrl(session.getServer());
		stored.setSessionId(session.getSessionId());
		stored.setPartSize(session.getPartSize());
		stored.setExpiryDate(session.getExpiryDate());
		// The caller picks what the row claims. PART marks the first part as sent, while 0 makes
		// the service send again a part the host already holds.
		stored.setUploadedSize(uploadedSize);
		return files().merge(stored);
	}

	/** A file uploaded whole to the stand-in and stored as the app stores it. */
	private StoredFile uploaded(String name) throws Exception {
		// 1000 bytes fit in a single request, hence the range "0-999/1000" below.
		File file = file(name, 1000);
		NetworkManagementService network = NetworkManagementService.getNetworkManagementService();
		Session session = network.getServerForUpload(file.length());
		// The link, key and server in the result are what the app itself saves after a finished
		// upload.
		ResultUpload result = network.uploadFile(session.getServer(), "user", session.getSessionId(), name, "0-999/1000",
				Files.readAllBytes(file.toPath()));
		StoredFile stored = stored(file, UploadStatus.UPLOADED);
		stored.setSessionId(session.getSessionId());
		stored.setLink(result.getLink());
		stored.setSecretKey(result.getKey());
		// Server URL is taken from the upload result, not from the session.
		stored.setServerUrl(result.getServer());
		return files().merge(stored);
	}

	/**
	 * Where the host keeps a file: serverStorage/<sessionId>/<fileName>. A row whose session id
	 * was changed points to a path the host never wrote.
	 */
	private File atServer(StoredFile stored) {
		return new File(new File(serverStorage, stored.getSessionId()), stored.getFileName());
	}

	private void awaitStatus(StoredFile stored, UploadStatus status) throws InterruptedException {
		// Re-reads the row on every poll, because the service writes status to the database, not
		// to the test's object.
		await(() -> files().getFileById(stored.getId()).getStatus() == status);
	}

	/**
	 * Returns the percentage in EXTRA_SUBJECT of the first broadcast whose action extra is
	 * "progress_upload", in the order the broadcasts were sent. It returns -1 when none was sent,
	 * so a percentage assertion then fails.
	 */
	private double firstProgress() {
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("progress_upload".equals(intent.getStringExtra("action"))) {
				return intent.getDoubleExtra(Intent.EXTRA_SUBJECT, 0);
			}
		}
		return -1;
	}

	@Test
	public void pickedFileOfSeveralPartsArrivesWholeAndItsRowEndsUploaded() throws Exception {
		// 2 * 500000 + 1234 = 1001234 bytes: two full parts and a last part of 1234 bytes.
		File file = file("big.bin", 2 * PART + 1234);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Opens the picker, then feeds its result straight back with the RESULT_FILE extra that
		// the file dialog returns.
		main.getFileForUpload(null);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("RESULT_FILE", file.getPath()));

		// Builds the service from the intent the pick just started.
		startService();
		// The list was empty before the pick, so position 0 holds the picked file's row.
		StoredFile row = (StoredFile) ((ListView) main.findViewById(R.id.filesList)).getAdapter().getItem(0);
		awaitStatus(row, UploadStatus.UPLOADED);

		StoredFile done = files().getFileById(row.getId());
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(atServer(done).toPath()));
		assertTrue(done.getLink().contains(done.getSessionId()));
		assertNotNull(done.getSecretKey());
		// The saved server is the bare address AppTestBase sets, with no path added.
		assertEquals(System.getProperty("filetonet.server"), done.getServerUrl());
		// The list refreshes on its own after the upload; this waits until its top row carries the
		// link.
		await(() -> ((StoredFile) ((ListView) main.findViewById(R.id.filesList)).getAdapter().getItem(0)).getLink() != null);
	}

	@Test
	public void fileOfOverTwoGigabytesIsSentInParts() throws Exception {
		// The file is created empty, then only its length is set to 3000000000 bytes. That is past
		// Integer.MAX_VALUE (2147483647), so the sizes involved need long arithmetic.
		File file = file("huge.bin", 0);
		try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
			sparse.setLength(3000000000L);
		}
		StoredFile huge = stored(file, UploadStatus.NOT_UPLOADED);

		startService();

		// Waits only for the first part to be recorded, not for the whole upload.
		await(() -> files().getFileById(huge.getId()).getUploadedSize() > 0);
		// Uploaded size must sit on a part boundary, e.g. 500000 after one part.
		assertEquals(0, files().getFileById(huge.getId()).getUploadedSize() % PART);
	}

	@Test
	public void startedFileResumesFromItsUploadedSize() throws Exception {
		File file = file("resumed.bin", 3 * PART);
		// The row records 500000 bytes as sent, so the service has to start at that offset.
		StoredFile stored = firstPartSent(file, PART);

		startService();
		awaitStatus(stored, UploadStatus.UPLOADED);

		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(atServer(stored).toPath()));
		// With 1500000 bytes and the first part already sent, the first progress broadcast comes
		// after the second part: 1000000 / 1500000 = 66.67 percent, checked within 0.01.
		assertEquals(200.0 / 3, firstProgress(), 0.01);
	}

	@Test
	public void partTheServerAlreadyHoldsCountsAsSent() throws Exception {
		File file = file("again.bin", 2 * PART);
		// The row says nothing was sent, although the host already holds part 0, so the service
		// sends that part again.
		StoredFile stored = firstPartSent(file, 0);

		startService();
		awaitStatus(stored, UploadStatus.UPLOADED);

		// The repeated part must not count as a failed attempt.
		assertEquals(0, files().getFileById(stored.getId()).getCountReps());
		// The host's copy matches the file byte for byte, so the repeated part added no extra
		// bytes.
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(atServer(stored).toPath()));
	}

	@Test
	public void tooManyRetriesOrAnExpiredSessionCancel() throws Exception {
		// Ten recorded retries with a session still valid for a minute, so only the retry count
		// can cancel this row.
		StoredFile retried = stored(file("retried.bin", 10), UploadStatus.ERROR_REPEATE);
		retried.setCountReps(10);
		retried.setExpiryDate(new Date(System.currentTimeMillis() + 60000));
		files().merge(retried);
		// This row has no retries, and its session expired a second ago, so only the expiry date
		// can cancel it.
		StoredFile expired = stored(file("expired.bin", 10), UploadStatus.UPLOADING);
		expired.setExpiryDate(new Date(System.currentTimeMillis() - 1000));
		files().merge(expired);

		startService();

		awaitStatus(retried, UploadStatus.ERROR_CANCELED);
		awaitStatus(expired, UploadStatus.ERROR_CANCELED);
	}

	@Test
	public void unknownSessionAtTheServerWaitsAndFailedPartsCountRetries() throws Exception {
		StoredFile unknown = stored(file("unknown.bin", 10), UploadStatus.UPLOADING);
		unknown.setSessionId("unknown");
		// Real upload path on the host, but with a session id the host never issued.
		unknown.setServerUrl(System.getProperty("filetonet.server") + "/upload/");
		unknown.setPartSize(PART);
		unknown.setExpiryDate(new Date(System.currentTimeMillis() + 60000));
		files().merge(unknown);
		StoredFile failing = stored(file("failing.bin", 10), UploadStatus.UPLOADING);
		failing.setSessionId("any");
		// A path the host does not serve, so sending there fails.
		failing.setServerUrl(System.getProperty("filetonet.server") + "/nowhere/");
		failing.setPartSize(PART);
		failing.setExpiryDate(unknown.getExpiryDate());
		files().merge(failing);

		startService();

		// A failed part moves the row to ERROR_REPEATE with exactly one retry counted.
		await(() -> files().getFileById(failing.getId()).getStatus() == UploadStatus.ERROR_REPEATE);
		assertEquals(1, files().getFileById(failing.getId()).getCountReps());
		// Retry toast expected while the unknown-session row is left waiting.
		await(() -> app.getString(R.string.network_is_not_available_retry).equals(ShadowToast.getTextOfLatestToast()));
		// The unknown-session row is neither failed nor charged a retry.
		assertEquals(UploadStatus.UPLOADING, files().getFileById(unknown.getId()).getStatus());
		assertEquals(0, files().getFileById(unknown.getId()).getCountReps());
	}

	@Test
	public void uploadWaitsForTheNetwork() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored later in the test.
		NetworkInfo connected = connectivity.getActiveNetworkInfo();
		// A null active network makes the device look offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		StoredFile waiting = stored(file("waiting.bin", 100), UploadStatus.NOT_UPLOADED);

		startService();
		await(() -> app.getString(R.string.network_is_not_available_retry).equals(ShadowToast.getTextOfLatestToast()));
		// No session was requested while offline.
		assertNull(files().getFileById(waiting.getId()).getSessionId());

		shadowOf(connectivity).setActiveNetworkInfo(connected);
		// The connectivity broadcast is what tells the service's receiver that the network is
		// back.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		awaitStatus(waiting, UploadStatus.UPLOADED);
	}

	@Test
	public void serviceStoppedWhileWaitingForTheNetworkRetriesNoMore() throws Exception {
		// Collects exceptions thrown on any thread, including the service's background work after
		// it is destroyed.
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(connectivity).setActiveNetworkInfo(null);
			stored(file("stopped.bin", 100), UploadStatus.NOT_UPLOADED);
			startService();
			await(() -> app.getString(R.string.network_is_not_available_retry).equals(ShadowToast.getTextOfLatestToast()));

			// Destroys the service while it is still waiting for the network.
			stopServices();
			// Gives any pending retry 1.5 seconds to fire after the service is gone.
			Thread.sleep(1500);
		} finally {
			// Restores the previous handler even when an assertion fails, so later tests are not
			// affected.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Comparing with an empty list puts any caught exceptions in the failure message.
		assertEquals(Collections.emptyList(), crashes);
	}

	/**
	 * Taps row 0's context button, picks remove_file in its popup, and confirms with the positive
	 * button. MainActivityTest uses the negative button to remove a row from the device only.
	 */
	private void removeFromServer(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.filesList);
		list.getAdapter().getView(0, null, list).findViewById(R.id.contextBtn).performClick();
		clickPopupItem(R.string.remove_file);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void removeFromServerDeletesTheFileThereAndTheRow() throws Exception {
		// The file is at the host before the delete, so its absence afterwards proves the delete.
		StoredFile stored = uploaded("deleted.bin");
		assertTrue(atServer(stored).exists());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		startService();

		removeFromServer(main);

		// The row disappears only once the host delete is done.
		await(() -> files().getFileById(stored.getId()) == null);
		assertFalse(atServer(stored).exists());
		assertEquals(0, ((ListView) main.findViewById(R.id.filesList)).getAdapter().getCount());
	}

	@Test
	public void refusedServerDeleteKeepsTheRowAndToasts() throws Exception {
		StoredFile stored = uploaded("kept.bin");
		// A wrong secret key makes the host refuse the delete.
		stored.setSecretKey("wrong");
		files().merge(stored);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		startService();

		removeFromServer(main);

		await(() -> app.getString(R.string.fail_delete_file).equals(ShadowToast.getTextOfLatestToast()));
		// On refusal both the host's copy and the row stay.
		assertTrue(atServer(stored).exists());
		assertNotNull(files().getFileById(stored.getId()));
	}

	@Test
	public void serverCheckDropsRowsWhoseSessionTheServerNoLongerHolds() throws Exception {
		StoredFile held = uploaded("held.bin");
		StoredFile gone = uploaded("gone.bin");
		// Points this row at a session the host does not hold, while the other row keeps a real
		// one.
		gone.setSessionId("gone");
		files().merge(gone);

		// Only the activity is built and no service is started; starting the screen is enough to
		// run the server check.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		await(() -> files().getFileById(gone.getId()) == null);
		assertNotNull(files().getFileById(held.getId()));
		await(() -> ((ListView) main.findViewById(R.id.filesList)).getAdapter().getCount() == 1);
		// The user id from the app's first start is set even when rows are dropped.
		assertNotNull(LocalContext.getInstance(app).getUserId());
	}
}
