/*
 * Supplies the tutorial's six pages, each a TutorialFragment built for one of the layouts
 * tutorial1 to tutorial6. The value from getCount must match the switch cases, and any position
 * outside 0 to 5 yields null.
 */
package ru.symedor.filetonet.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ru.symedor.filetonet.R;
import ru.symedor.filetonet.view.fragment.TutorialFragment;

public class TutorialPagerAdapter extends FragmentPagerAdapter {

	public TutorialPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public int getCount() {
		// TutorialActivity uses this count for its index label and to disable next on the last
		// page, so it must equal the number of cases below.
		return 6;
	}

	@Override
	public Fragment getItem(int position) {
		TutorialFragment instanse = null;
		switch (position) {
		case 0: {
			instanse = TutorialFragment.getInstanse(R.layout.tutorial1);
			break;
		}
		case 1: {
			instanse = TutorialFragment.getInstanse(R.layout.tutorial2);
			break;
		}
		case 2: {
			instanse = TutorialFragment.getInstanse(R.layout.tutorial3);
			break;
		}
		case 3: {
			instanse = TutorialFragment.getInstanse(R.layout.tutorial4);
			break;
		}
		case 4: {
			instanse = TutorialFragment.getInstanse(R.layout.tutorial5);
			break;
		}
		case 5: {
			instanse = TutorialFragment.getInstanse(R.layout.tutorial6);
			break;
		}
		}
		return instanse;
	}

}
