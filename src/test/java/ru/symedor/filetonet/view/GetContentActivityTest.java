package ru.symedor.filetonet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import ru.symedor.filetonet.AppTestBase;
import ru.symedor.filetonet.R;
import ru.symedor.filetonet.domain.StoredFile;
import ru.symedor.filetonet.service.FileManagementService;
import ru.symedor.filetonet.service.LocalContext;

public class GetContentActivityTest extends AppTestBase {

	private GetContentActivity share(Intent intent) {
		return Robolectric.buildActivity(GetContentActivity.class, intent.setType("*/*")).setup().get();
	}

	private GetContentActivity shareFile(File file) {
		return share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
	}

	@Test
	public void sharedTextBecomesATxtFileOfferedForUpload() throws Exception {
		// Text arrives under the app's own send action, as EXTRA_TEXT with no stream.
		GetContentActivity screen = share(new Intent("ru.symedor.filetonet.intent.action.SEND")
				.putExtra(Intent.EXTRA_TEXT, "shared words"));

		// Exactly one .txt file must appear in the temp directory, holding the shared words.
		File[] saved = new File(LocalContext.getInstance(app).getTempDirectoryPath()).listFiles((dir, name) -> name.endsWith(".txt"));
		assertEquals(1, saved.length);
		assertEquals("shared words", new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
		assertEquals(app.getString(R.string.upload_file_label_question, saved[0].getName()),
				((TextView) screen.findViewById(R.id.upload_file_label)).getText().toString());
	}

	@Test
	public void missingEmptyAndPrivateFilesAreRefused() throws Exception {
		// A zero-byte file gets error_length_file and closes the screen.
		assertTrue(shareFile(file("empty.txt", 0)).isFinishing());
		assertEquals(app.getString(R.string.error_length_file), ShadowToast.getTextOfLatestToast());

		// A path that does not exist gets error_get_file.
		assertTrue(shareFile(new File("/no/such/file")).isFinishing());
		assertEquals(app.getString(R.string.error_get_file), ShadowToast.getTextOfLatestToast());

		// A file in the app's private files directory holds one byte, so its size is not what
		// makes it fail.
		File secret = new File(app.getFilesDir(), "secret.txt");
		try (FileOutputStream out = new FileOutputStream(secret)) {
			out.write(1);
		}
		// Clears the earlier toast with the same text, so the next assertion sees only the new
		// one.
		ShadowToast.reset();
		assertTrue(shareFile(secret).isFinishing());
		assertEquals(app.getString(R.string.error_get_file), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadShowsTheLinkToCopyAndShare() throws Exception {
		// 700000 bytes take two parts: 500000 and 200000.
		GetContentActivity screen = shareFile(file("shared.bin", 700000));

		screen.onUploadClick(null);
		// The progress block shows right after the click, before the service runs.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.progressBlock).getVisibility());
		startService();
		TextView link = (TextView) screen.findViewById(R.id.link);
		await(() -> link.getText().length() > 0);

		// The shared file is the only stored row.
		StoredFile stored = FileManagementService.getFileManagementService(app).getFiles().get(0);
		assertEquals(stored.getLink(), link.getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.uploadSuccessBlock).getVisibility());
		screen.onCopyClick(null);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(stored.getLink(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		screen.onShareClick(null);
		// Share sends an activity intent with the link as EXTRA_TEXT.
		assertEquals(stored.getLink(), shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
