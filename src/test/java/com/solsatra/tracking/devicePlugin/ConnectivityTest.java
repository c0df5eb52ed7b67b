/*
 * Checks how Connectivity turns the active network's transports into a Status and reports changes
 * to a listener. Each test first clears the class's static instance, then builds a Robolectric
 * activity whose shadowed ConnectivityManager supplies the active network. Capabilities are
 * swapped in on that network before each read. The change test relies on init, then start, then a
 * broadcast drained by idling the main looper, then stop.
 */
package com.solsatra.tracking.devicePlugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest
{
	private Activity activity;
	private ShadowConnectivityManager shadowConnectivity;
	private Network network;

	@Before
	public void setUp() throws Exception
	{
		// Clearing the static singleton before each test keeps one test's init from leaking into
		// the next; the first assertion expects Unknown before init.
		Field instance = Connectivity.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConnectivityManager connectivityMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowConnectivity = shadowOf(connectivityMgr);
		// Capabilities set later are attached to this same active network, so each change is seen
		// by the code under test.
		network = connectivityMgr.getActiveNetwork();
	}

	/**
	 * Builds fresh capabilities holding just the given transports, installs them on the active
	 * network and returns the ordinal the class derives, so one call both sets up and reads a
	 * case.
	 */
	private int status(int... transports)
	{
		NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
		for (int transport : transports)
			shadowOf(capabilities).addTransportType(transport);
		shadowConnectivity.setNetworkCapabilities(network, capabilities);
		return Connectivity.getConnectivityStatus().getOrdinal();
	}

	@Test
	public void connectivityStatus()
	{
		assertEquals(Connectivity.Status.Unknown, Connectivity.getConnectivityStatus());
		Connectivity.init(activity);
		// With two transports, the expected ordinals show that Ethernet over Bluetooth yields 3
		// and Cellular over Bluetooth yields 2. A lone VPN transport gives -1.
		assertEquals(1, status(NetworkCapabilities.TRANSPORT_WIFI_AWARE));
		assertEquals(3, status(NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_BLUETOOTH));
		assertEquals(2, status(NetworkCapabilities.TRANSPORT_BLUETOOTH, NetworkCapabilities.TRANSPORT_CELLULAR));
		assertEquals(4, status(NetworkCapabilities.TRANSPORT_CELLULAR));
		assertEquals(-1, status(NetworkCapabilities.TRANSPORT_VPN));
		// Null capabilities on a network that is still active give Unknown rather than
		// NoConnection.
		shadowConnectivity.setNetworkCapabilities(network, null);
		assertEquals(Connectivity.Status.Unknown, Connectivity.getConnectivityStatus());
		shadowConnectivity.setDefaultNetworkActive(false);
		assertEquals(Connectivity.Status.NoConnection, Connectivity.getConnectivityStatus());
	}

	@Test
	public void connectivityChanges()
	{
		List<Connectivity.Status> seen = new ArrayList<>();
		Connectivity.init(activity);
		// The collected list records every Status the listener receives, so the final assertion
		// can check both the values and how many arrived.
		Connectivity.start(seen::add);

		status(NetworkCapabilities.TRANSPORT_WIFI);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is only delivered once the main looper runs its queue.
		shadowOf(Looper.getMainLooper()).idle();
		Connectivity.stop();
		// This broadcast comes after stop, so it must add nothing; the list holding just Wifi
		// proves that exactly one change was reported.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.singletonList(Connectivity.Status.Wifi), seen);
	}
}
