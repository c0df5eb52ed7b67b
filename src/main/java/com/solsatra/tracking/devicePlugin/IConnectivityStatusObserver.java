/*
 * Receives the recomputed connectivity status on each connectivity broadcast after start.
 */
package com.solsatra.tracking.devicePlugin;

public interface IConnectivityStatusObserver
{
	void onConnectivityStatusChanged(Connectivity.Status status);
}
