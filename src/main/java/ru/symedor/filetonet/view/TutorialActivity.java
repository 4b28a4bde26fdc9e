/*
 * Runs a swipeable tutorial in which a ViewPager filled by TutorialPagerAdapter shows the pages,
 * and the back and next buttons step it one page at a time. Every page change goes through
 * pageChangeListener, which refreshes the index label from the 1-based position and the page
 * count. The same listener disables whichever button would move past the first or last page.
 * onPostCreate applies these rules once for the starting page, because ViewPager does not fire
 * onPageSelected for the page it shows first. The up action closes the activity.
 */
package ru.symedor.filetonet.view;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.symedor.filetonet.R;
import ru.symedor.filetonet.view.adapter.TutorialPagerAdapter;

public class TutorialActivity extends ActionBarActivity {
	private Button backBtn, nextBtn;
	private TextView indexTV;
	private ViewPager pager;

	/**
	 * The back button is disabled on page 0, so this normally runs only from later pages.
	 */
	public void onBackClick(View v) {
		pager.setCurrentItem(pager.getCurrentItem() - 1);		
	}

	public void onNextClick(View v) {
		pager.setCurrentItem(pager.getCurrentItem() + 1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow closes the tutorial, and the event is still passed on to super afterwards.
		case android.R.id.home :
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			indexTV.setText(getString(R.string.index, position + 1,
					pager.getAdapter().getCount()));
			// Both buttons are re-enabled before the end checks, so a button greyed out at one end
			// comes back once the user moves away. For example, with 6 pages, position 5 shows 6
			// of 6 and disables only next.
			backBtn.setEnabled(true);
			nextBtn.setEnabled(true);
			if (position == 0)
				backBtn.setEnabled(false);
			if (position == pager.getAdapter().getCount() - 1)
				nextBtn.setEnabled(false);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_layout);
		// ActionBar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Controls
		backBtn = (Button) findViewById(R.id.backBtn);
		nextBtn = (Button) findViewById(R.id.nextBtn);
		indexTV = (TextView) findViewById(R.id.index);
		pager = (ViewPager) findViewById(R.id.pager);

		TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(
				getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(pageChangeListener);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Uses the same 1-based index and end checks as onPageSelected, relying on the views bound
		// earlier in onCreate.
		indexTV.setText(getString(R.string.index, pager.getCurrentItem() + 1,
				pager.getAdapter().getCount()));
		if (pager.getCurrentItem() == 0)
			backBtn.setEnabled(false);
		if (pager.getCurrentItem() == pager.getAdapter().getCount() - 1)
			nextBtn.setEnabled(false);
	}
}
