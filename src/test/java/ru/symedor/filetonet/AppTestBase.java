package ru.symedor.filetonet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import filehost.FileHostServer;
import ru.symedor.filetonet.service.FileManagementService;
import ru.symedor.filetonet.service.LocalContext;
import ru.symedor.filetonet.service.NetworkManagementService;

/**
 * Gives each test a fresh app: the app's singletons outlive Robolectric's application, so they are
 * dropped; the stand-in of the upload servers runs once for all tests, and the setting points the
 * app at it before the app first reads it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static HttpServer server;
	protected static File serverStorage;
	protected Application app;
	private final List<ServiceController<UploadService>> services = new ArrayList<>();

	@Before
	public void freshApp() throws Exception {
		if (server == null) {
			serverStorage = Files.createTempDirectory("filehost").toFile();
			server = FileHostServer.start(0, serverStorage);
			System.setProperty("filetonet.server", "http://127.0.0.1:" + server.getAddress().getPort());
		}
		drop(FileManagementService.class, "fileManagementService");
		drop(LocalContext.class, "localContext");
		drop(NetworkManagementService.class, "networkManagementService");
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServices() {
		for (ServiceController<UploadService> service : services) {
			service.destroy();
		}
		services.clear();
	}

	private static void drop(Class<?> type, String field) throws Exception {
		Field instance = type.getDeclaredField(field);
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Builds UploadService from the last intent the app started it with, as the device would, and
	 * delivers the connectivity broadcast the device sends to its receiver.
	 */
	protected UploadService startService() {
		Intent intent = null;
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			intent = started;
		}
		ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, intent).create()
				.startCommand(0, services.size() + 1);
		services.add(service);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		return service.get();
	}

	/** Clicks the item of the popup last shown that has the given title. */
	protected void clickPopupItem(int title) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			if (item.getTitle().toString().equals(app.getString(title))) {
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for 20 seconds at most. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("timed out");
	}

	/** A file of the given size in the external storage, its bytes counting up. */
	protected static File file(String name, int size) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) (i * 7 + i / 251);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}
}
