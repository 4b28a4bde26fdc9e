/*
 * Stands in for the phone that the app runs on, under Robolectric, and does the device's part: it
 * launches the activity that the manifest names for ACTION_MAIN and CATEGORY_LAUNCHER, builds each
 * service the app starts from its intent, sends the connectivity broadcast, runs the main looper
 * until the uploads in the list have settled (a minute at most) and prints what the main screen
 * shows. The README's start command runs it; it is not one of the tests.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

import ru.symedor.filetonet.R;
import ru.symedor.filetonet.domain.StoredFile;
import ru.symedor.filetonet.domain.UploadStatus;

@RunWith(RobolectricTestRunner.class)
public class Phone {
	private static final long SETTLE_MILLIS = 60000;

	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo entry = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
		launch.setClassName(entry.packageName, entry.name);
		Activity main = Robolectric.buildActivity(Class.forName(entry.name).asSubclass(Activity.class), launch).setup().get();
		ListView list = (ListView) main.findViewById(R.id.filesList);

		long end = System.currentTimeMillis() + SETTLE_MILLIS;
		do {
			startServices(app);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		} while (!settled(list) && System.currentTimeMillis() < end);

		View hint = main.findViewById(R.id.add_file_wrapper);
		if (hint.getVisibility() == View.VISIBLE) {
			System.out.println(((TextView) ((ViewGroup) hint).getChildAt(0)).getText());
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			StoredFile file = (StoredFile) list.getAdapter().getItem(i);
			System.out.println(text(row, R.id.title) + "\t" + text(row, R.id.fileLength) + "\t" + text(row, R.id.status)
					+ "\t" + text(row, R.id.info) + (file.getLink() == null ? "" : "\t" + file.getLink()));
		}
	}

	/** A started service is created once, then given each later start, as the device does. */
	private void startServices(Application app) throws ClassNotFoundException {
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			String name = started.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
				services.put(name, service);
			}
			service.withIntent(started).startCommand(0, services.size());
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	private static boolean settled(ListView list) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			UploadStatus status = ((StoredFile) list.getAdapter().getItem(i)).getStatus();
			if (status != UploadStatus.UPLOADED && status != UploadStatus.ERROR_CANCELED) {
				return false;
			}
		}
		return true;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
