/*
 * Receives the outcome of each advertising identifier lookup, delivered on the UI thread.
 */
package com.solsatra.tracking.devicePlugin;

public interface IAdIdentifierStatusObserver
{
	void onStatusChanged(PermissionStatus status, String advertisingId);
}
