/*
 * Stand-in for the maker's utilcommons library, which no registry serves: registered for
 * CONNECTIVITY_ACTION, it tells its observer whether a network is connected.
 */
package ru.prpaha.utilcommons.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver extends BroadcastReceiver {
	private final INetworkObserver observer;

	public ConnectivityReceiver(INetworkObserver observer) {
		this.observer = observer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		observer.setNetworkAvailable(info != null && info.isConnected());
	}
}
