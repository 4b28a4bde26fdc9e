/*
 * Walks the tutorial's six pages with its next and back buttons, checking the "N of 6" counter and
 * that each button is disabled at its own end of the range, then presses the action bar's up item
 * and expects the activity to finish.
 */
package ru.symedor.filetonet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.symedor.filetonet.AppTestBase;
import ru.symedor.filetonet.R;

public class TutorialActivityTest extends AppTestBase {

	@Test
	public void buttonsStopAtTheEndsOfTheSixPagesAndUpCloses() {
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		TextView index = (TextView) tutorial.findViewById(R.id.index);

		assertEquals("1 of 6", index.getText().toString());
		assertFalse(tutorial.findViewById(R.id.backBtn).isEnabled());
		assertTrue(tutorial.findViewById(R.id.nextBtn).isEnabled());
		// Five clicks take the counter from page 1 to page 6, the last page, where next must turn
		// disabled.
		for (int i = 0; i < 5; i++) {
			tutorial.findViewById(R.id.nextBtn).performClick();
		}
		assertEquals("6 of 6", index.getText().toString());
		assertFalse(tutorial.findViewById(R.id.nextBtn).isEnabled());
		tutorial.findViewById(R.id.backBtn).performClick();
		assertEquals("5 of 6", index.getText().toString());
		assertTrue(tutorial.findViewById(R.id.nextBtn).isEnabled());

		// Simulates the action bar's up button, whose menu item id is android.R.id.home.
		shadowOf(tutorial).clickMenuItem(android.R.id.home);
		assertTrue(tutorial.isFinishing());
	}
}
