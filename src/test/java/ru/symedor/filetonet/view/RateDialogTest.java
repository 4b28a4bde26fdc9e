/*
 * Checks the rate prompt that MainActivity opens once the stored rate date lies far enough back,
 * and what each of its buttons leaves in the LocalContext singleton. "Later" with "don't show"
 * ticked sets shownRate so no later launch opens the prompt again. Back leaves shownRate false and
 * moves the rate date to the present. "Rate" sets shownRate and opens the store's market URI, or
 * the store's web page when only a browser can take the intent.
 */
package ru.symedor.filetonet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import ru.symedor.filetonet.AppTestBase;
import ru.symedor.filetonet.R;
import ru.symedor.filetonet.service.LocalContext;

public class RateDialogTest extends AppTestBase {

	private RateDialog openedByMain() {
		Robolectric.buildActivity(MainActivity.class).setup();
		LocalContext.getInstance(app).setRateDate(new Date(System.currentTimeMillis() - 4 * 86400000L));
		shadowOf(app).clearNextStartedActivities();
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent rate = shadowOf(app).getNextStartedActivity();
		assertEquals(RateDialog.class.getName(), rate.getComponent().getClassName());
		// Built from the very intent MainActivity started, so the dialog runs with whatever extras
		// MainActivity gave it.
		return Robolectric.buildActivity(RateDialog.class, rate).setup().get();
	}

	@Test
	public void laterWithDontShowCheckedTurnsThePromptOff() {
		RateDialog dialog = openedByMain();

		((CheckBox) dialog.findViewById(R.id.dont_show)).setChecked(true);
		// The click handler is called directly, with no view.
		dialog.onLater(null);

		assertTrue(LocalContext.getInstance(app).shownRate());
		assertTrue(dialog.isFinishing());
		// The rate date is still four days back, so only the shownRate flag can keep this fresh
		// MainActivity from starting the prompt.
		shadowOf(app).clearNextStartedActivities();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void laterAndBackMoveTheDateAndRateOpensTheStore() {
		RateDialog dialog = openedByMain();

		dialog.onBackPressed();
		assertFalse(LocalContext.getInstance(app).shownRate());
		// Back moved the rate date to within the last minute, which puts off the next prompt
		// without turning it off.
		assertTrue(System.currentTimeMillis() - LocalContext.getInstance(app).getRateDate().getTime() < 60000);

		dialog = Robolectric.buildActivity(RateDialog.class).setup().get();
		dialog.onRate(null);
		assertEquals(Uri.parse("market://details?id=ru.symedor.filetonet"), shadowOf(app).getNextStartedActivity().getData());
		assertTrue(LocalContext.getInstance(app).shownRate());
	}

	@Test
	public void rateWithoutAStoreAppOpensTheStorePageOnTheWeb() {
		Uri web = Uri.parse("https://play.google.com/store/apps/details?id=ru.symedor.filetonet");
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Browser";
		// Only the web URL resolves, to a fake browser; the market intent matches nothing.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		RateDialog dialog = Robolectric.buildActivity(RateDialog.class).setup().get();
		shadowOf(app).checkActivities(true);

		dialog.onRate(null);

		assertEquals(web, shadowOf(app).getNextStartedActivity().getData());
		assertTrue(LocalContext.getInstance(app).shownRate());
	}
}
