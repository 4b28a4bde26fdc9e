/*
 * Covers GetMultipleContentActivity, opened by ACTION_SEND_MULTIPLE with a list of file Uris. The
 * user can remove entries from the list and then choose between two paths. With the archive box
 * checked, the remaining files are zipped into one stored row, UploadService is started for it,
 * and the screen shows its link. Without it, each file is stored as its own row and MainActivity
 * is started. A failed zip brings back the buttons and the checkbox and starts no service.
 */
package ru.symedor.filetonet.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.symedor.filetonet.AppTestBase;
import ru.symedor.filetonet.R;
import ru.symedor.filetonet.domain.StoredFile;
import ru.symedor.filetonet.domain.UploadStatus;
import ru.symedor.filetonet.service.FileManagementService;

public class GetMultipleContentActivityTest extends AppTestBase {

	/**
	 * All files go into one ArrayList of Uris under EXTRA_STREAM.
	 */
	private GetMultipleContentActivity share(File... files) {
		ArrayList<Uri> uris = new ArrayList<>();
		for (File file : files) {
			uris.add(Uri.fromFile(file));
		}
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putExtra(Intent.EXTRA_STREAM, uris);
		return Robolectric.buildActivity(GetMultipleContentActivity.class, intent).setup().get();
	}

	@Test
	public void archiveHoldsTheListedFilesButTheRemovedOneAndIsUploadedWithItsLink() throws Exception {
		File first = file("first.txt", 300);
		GetMultipleContentActivity screen = share(first, file("second.txt", 200), file("third.txt", 100));
		ListView list = (ListView) screen.findViewById(R.id.upload_files);
		// Removes position 1, which is second.txt, taking the list from three entries to two.
		list.getAdapter().getView(1, null, list).findViewById(R.id.removeBtn).performClick();
		assertEquals(2, list.getAdapter().getCount());

		((CheckBox) screen.findViewById(R.id.need_archive)).setChecked(true);
		// Zipping finishes later, so the test waits for the started service below.
		screen.onUploadClick(null);
		// peek leaves the intent queued, so startService can still build the service from it.
		await(() -> shadowOf(app).peekNextStartedService() != null);

		// The archive's stored row travels in EXTRA_SUBJECT, and its file is the zip itself.
		StoredFile archive = shadowOf(app).peekNextStartedService().getParcelableExtra(Intent.EXTRA_SUBJECT);
		List<String> names = new ArrayList<>();
		try (ZipFile zip = new ZipFile(archive.getFile())) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				names.add(entry.getName());
			}
			// The entry for first.txt holds the original bytes unchanged.
			assertArrayEquals(Files.readAllBytes(first.toPath()), zip.getInputStream(zip.getEntry("first.txt")).readAllBytes());
		}
		// Entries keep the order of the list, with the removed file left out.
		assertEquals(List.of("first.txt", "third.txt"), names);

		startService();
		TextView link = (TextView) screen.findViewById(R.id.link);
		await(() -> link.getText().length() > 0);
		// The link shown is the one saved on the archive's row.
		assertEquals(FileManagementService.getFileManagementService(app).getFileById(archive.getId()).getLink(),
				link.getText().toString());
	}

	@Test
	public void withoutArchiveTheFilesAreStoredAndMainTakesOver() throws Exception {
		GetMultipleContentActivity screen = share(file("first.txt", 300), file("second.txt", 200));

		// With the box unchecked the click stores the rows at once, so no waiting is needed.
		screen.onUploadClick(null);

		List<StoredFile> stored = FileManagementService.getFileManagementService(app).getFiles();
		assertEquals(2, stored.size());
		// Rows are stored as NOT_UPLOADED for the service to pick up later.
		assertEquals(UploadStatus.NOT_UPLOADED, stored.get(0).getStatus());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void archiveErrorRestoresTheScreen() throws Exception {
		File vanished = file("vanished.txt", 20);
		GetMultipleContentActivity screen = share(file("kept.txt", 10), vanished);
		// Deleted after the screen listed it, so only zipping can fail on it.
		vanished.delete();

		((CheckBox) screen.findViewById(R.id.need_archive)).setChecked(true);
		screen.onUploadClick(null);

		await(() -> app.getString(R.string.error_ziped).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.bottomButtons).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.need_archive).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.progressBlock).getVisibility());
		// No service is started for the failed archive.
		assertNull(shadowOf(app).peekNextStartedService());
	}
}
