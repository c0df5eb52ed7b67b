/*
 * Static helpers that report device model, OS version, country, language and SIM operator, and
 * look up the advertising identifier. init must run before the context-dependent getters; until
 * then those getters catch the failure and return empty strings. getModel and getOsVersion read
 * only build constants. refreshAdIdentifier fetches the identifier on a background thread and
 * notifies its observer on the UI thread. getAdIdentifierPermissionStatus derives a permission
 * from the shared state under the class lock.
 */
package com.solsatra.tracking.devicePlugin;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class DeviceInfo
{
	private static Activity mainActivity;
	private static Context appContext;
	private static TelephonyManager telephony;
	/**
	 * The status and the identifier are written together under the DeviceInfo.class lock, which
	 * static synchronized methods also use.
	 */
	private static AdsTrackingStatus adIdentifierStatus = AdsTrackingStatus.NotReady;
	private static String adIdentifier = "";
	/**
	 * Counts the lookups started; a background result is kept only if its number is still the
	 * latest.
	 */
	private static int adIdentifierLookups;

	public static void init(Activity activity)
	{
		try
		{
			mainActivity = activity;
			appContext = activity.getApplicationContext();
			telephony = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
		}
		catch (Exception ignored) { }
	}

	public static boolean isInitialized()
	{
		return appContext != null;
	}

	public static final String getModel()
	{
		// Only the manufacturer is lowercased, e.g. "Google" and "Pixel 7" give "google_Pixel 7".
		return android.os.Build.MANUFACTURER.toLowerCase() + "_" + android.os.Build.MODEL;
	}

	public static final String getCountry()
	{
		String country = "";
		// Prefers the mobile network's country; any failure, such as init not having run, leaves
		// the empty string.
		try { country = telephony.getNetworkCountryIso(); } catch (Exception ignored) { }

		try
		{
			// Falls back to the configured locale's country, which is returned as is, without
			// upper-casing.
			if (country == null || country.equals(""))
				return appContext.getResources().getConfiguration().locale.getCountry();
		} catch (Exception ignored) { }

		return country.toUpperCase();
	}

	public static final String getOsVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}

	public static final String getLanguage()
	{
		try { return appContext.getResources().getConfiguration().locale.getLanguage(); }
		catch (Exception ignored){ return ""; }
	}

	public static final String getSimOperator()
	{
		try { return telephony.getSimOperator(); }
		catch (Exception ignored){ return ""; }
	}

	public static void refreshAdIdentifier(final IAdIdentifierStatusObserver observer)
	{
		// Status and id are reset before the background lookup, so readers see InProgress with an
		// empty id until it finishes; only the latest lookup sets them, under the class lock.
		final int lookup;
		synchronized (DeviceInfo.class)
		{
			// Example: two quick calls get numbers 1 and 2; if lookup 1 finishes last, its result
			// is discarded because the counter is already 2.
			lookup = ++adIdentifierLookups;
			adIdentifierStatus = AdsTrackingStatus.InProgress;
			adIdentifier = "";
		}
		new Thread() {
			public void run() {
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
					synchronized (DeviceInfo.class) {
						if (lookup == adIdentifierLookups) {
							// With limit ad tracking on, the identifier stays empty while the
							// status becomes Ready, which reports as Denied.
							if (!adInfo.isLimitAdTrackingEnabled())
								adIdentifier = adInfo.getId();
							adIdentifierStatus = AdsTrackingStatus.Ready;
						}
					}
				} catch (Exception ignored) {
					synchronized (DeviceInfo.class) {
						// A failed lookup sets NotReady, so the observer receives Undefined with
						// an empty id.
						if (lookup == adIdentifierLookups)
							adIdentifierStatus = AdsTrackingStatus.NotReady;
					}
				}

				// Every lookup notifies its observer, even a superseded one, with whatever state
				// is current when this runs on the UI thread.
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PermissionStatus status;
						String id;
						// Status and id are read under one lock so the pair is consistent.
						synchronized (DeviceInfo.class) { status = getAdIdentifierPermissionStatus(); id = adIdentifier; }
						observer.onStatusChanged(status, id);
					}
				});
			}
		}.start();
	}

	public static synchronized PermissionStatus getAdIdentifierPermissionStatus()
	{
		// Example: Ready with an empty id gives Denied, Ready with a non-empty id gives Allowed,
		// and NotReady or InProgress give Undefined.
		if (adIdentifierStatus != AdsTrackingStatus.Ready)
			return PermissionStatus.Undefined;
		else
			return PermissionStatus.fromBoolean(adIdentifier != null && !adIdentifier.isEmpty());
	}

	public static boolean isAppEncrypted()
	{
		return false;
	}

	private enum AdsTrackingStatus
	{
		NotReady,
		InProgress,
		Ready,
	}
}
