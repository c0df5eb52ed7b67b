// Stand-in for Google Play services' AdvertisingIdClient, which no reachable registry serves and
// which asks the Google Play services app on the device. It answers from the device's own
// Settings.Secure values "advertising_id" and "limit_ad_tracking" instead.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;

public class AdvertisingIdClient
{
	/**
	 * Unlike Play services, whose method throws on the main thread, this stub allows it.
	 */
	public static Info getAdvertisingIdInfo(Context context) throws IOException
	{
		String id = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
		if (id == null)
			throw new IOException("No advertising id on this device");
		return new Info(id, Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) == 1);
	}

	public static class Info
	{
		private final String id;
		private final boolean limitAdTracking;

		Info(String id, boolean limitAdTracking)
		{
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId()
		{
			return id;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return limitAdTracking;
		}
	}
}
