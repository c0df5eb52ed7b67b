/*
 * Walks through the plug-in's calls in the order a host app would make them, printing each result.
 * It initializes DeviceInfo and Connectivity, prints the device facts and the current
 * connectivity, and starts listening for changes. It then switches the active network to Wi-Fi and
 * broadcasts the change. Last, it requests the advertising id, polls until the observer answers,
 * and stops listening.
 */
package com.solsatra.tracking.devicePlugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The start: does what the Unity game does with the plug-in, with a plain Activity in place of Unity's.
 * Run it with `mvn -q test -Dtest=UnityHostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The device's part: an advertising id to look up.
		Settings.Secure.putString(activity.getContentResolver(), "advertising_id", "38400000-8cf0-11bd-b23e-10b96e40000d");

		DeviceInfo.init(activity);
		Connectivity.init(activity);
		System.out.println("model: " + DeviceInfo.getModel());
		System.out.println("OS version: " + DeviceInfo.getOsVersion());
		System.out.println("country: " + DeviceInfo.getCountry());
		System.out.println("language: " + DeviceInfo.getLanguage());
		System.out.println("SIM operator: " + DeviceInfo.getSimOperator());
		System.out.println("app encrypted: " + DeviceInfo.isAppEncrypted());
		Connectivity.Status status = Connectivity.getConnectivityStatus();
		System.out.println("connectivity: " + status + " (" + status.getOrdinal() + ")");

		// The listener prints each Status with its ordinal as changes arrive.
		Connectivity.start(changed -> System.out.println("connectivity changed: " + changed + " (" + changed.getOrdinal() + ")"));
		// The device's part: the active network turns to Wi-Fi.
		ConnectivityManager connectivityMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
		shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		shadowOf(connectivityMgr).setNetworkCapabilities(connectivityMgr.getActiveNetwork(), wifi);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling delivers the broadcast, which makes the listener print the Wi-Fi change.
		shadowOf(Looper.getMainLooper()).idle();

		// A one-element array lets the lambda set a flag that the polling loop can see.
		final boolean[] answered = { false };
		DeviceInfo.refreshAdIdentifier((adStatus, id) ->
		{
			System.out.println("advertising id: " + adStatus + " (" + adStatus.getOrdinal() + ") " + id);
			answered[0] = true;
		});
		// The observer runs on the main looper, so the loop keeps idling it for up to about five
		// seconds until it answers.
		for (int i = 0; i < 500 && !answered[0]; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Ends the change listening begun by start.
		Connectivity.stop();
	}
}
