/*
 * Stand-in for the maker's utilcommons library, which no registry serves: what ConnectivityReceiver
 * tells.
 */
package ru.prpaha.utilcommons.network;

public interface INetworkObserver {
	void setNetworkAvailable(boolean available);
}
