/*
 * A page fragment that shows one layout; getInstanse stores the layout id in the arguments bundle,
 * and onCreateView inflates it.
 */
package ru.symedor.filetonet.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TutorialFragment extends Fragment {
	
	private static final String RESOURCE_ID = "resource_id";
	
	public static TutorialFragment getInstanse(int resourceId) {
		// Keeping the id in the arguments rather than in a field lets it survive when the
		// framework recreates the fragment.
		TutorialFragment fragment = new TutorialFragment();
		Bundle args = new Bundle();
		args.putInt(RESOURCE_ID, resourceId);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int resourceId = getArguments().getInt(RESOURCE_ID);
		return inflater.inflate(resourceId,container,false);
	}
}
