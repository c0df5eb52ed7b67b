/*
 * Singleton broadcast receiver that reports which transport the device's active network uses. init
 * must run first to build the single instance from the application context. start stores the
 * observer and registers for connectivity broadcasts; on each broadcast the receiver re-queries
 * the status and forwards it. stop unregisters the receiver, and getConnectivityStatus can also be
 * polled directly.
 */
package com.solsatra.tracking.devicePlugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

public class Connectivity extends BroadcastReceiver
{
	private static final int NETWORK_TYPE_LTE_CA = 19;

	/**
	 * Created once by init; the static entry points check it, and start and stop log and return
	 * while it is null.
	 */
	private static Connectivity instance = null;

	private Context appContext;
	private IConnectivityStatusObserver statusObserver;

	private ConnectivityManager connectivityMgr;

	private Connectivity(Context context)
	{
		appContext = context;
		connectivityMgr = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static void init(Activity activity)
	{
		try
		{
			// A repeated init keeps the existing instance, so the first activity's application
			// context stays in use.
			if (instance == null)
				instance = new Connectivity(activity.getApplicationContext());
		} 
		catch (Exception e)
		{
			Log.e("Unity", "Connectivity observer instance creation failed", e);
		}
	}

	public static void start(IConnectivityStatusObserver observer)
	{
		if (instance == null)
		{
			Log.e("Unity", "Connectivity wasn't initialized properly");
			return;
		}

		// The observer is set before registering, so onReceive always has one to call; a later
		// start replaces it.
		instance.statusObserver = observer;
		instance.appContext.registerReceiver(instance, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static void stop()
	{
		if (instance == null)
		{
			Log.e("Unity", "Connectivity wasn't initialized properly");
			return;
		}
		instance.appContext.unregisterReceiver(instance);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The intent's contents are ignored and the status is recomputed from the active network
		// on every broadcast.
		statusObserver.onConnectivityStatusChanged(getConnectivityStatus());
	}

	public static Status getConnectivityStatus()
	{
		if (instance == null)
			return Status.Unknown;

		ConnectivityManager connectivityMgr = instance.connectivityMgr;

		Network targetNetwork = connectivityMgr.getActiveNetwork();
		// No active network maps to NoConnection, whereas missing capabilities map to Unknown.
		if (targetNetwork == null)
			return Status.NoConnection;

		NetworkCapabilities networkCapabilities = connectivityMgr.getNetworkCapabilities(targetNetwork);
		if (networkCapabilities == null)
			return Status.Unknown;

		// Wi-Fi Aware is reported as Wifi as well
		if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
		    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE))
			return Status.Wifi;
		// Checks run in priority order, so a network reporting both Wi-Fi and cellular transports
		// is reported as Wifi.
		if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
			return Status.Ethernet;
		if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))
			return Status.Bluetooth;
		if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
			return Status.Cellular;

		// Transports other than the ones checked above yield Unknown.
		return Status.Unknown;
	}

	/**
	 * Numeric codes are exposed through getOrdinal and differ from Java's ordinal(): Unknown gives
	 * -1, while its ordinal() is 5.
	 */
	public enum Status
	{
		NoConnection(0),
		Wifi(1),
		Bluetooth(2),
		Ethernet(3),
		Cellular(4),
		Unknown(-1);

		public int getOrdinal()
		{
			return value;
		}

		private final int value;
		Status(int value)
		{
			this.value = value;
		}
	}
}
