/*
 * Tests DeviceInfo's device facts and its asynchronous advertising-id lookup. Static fields are
 * reset by reflection so that each test starts uninitialized. The id test uses latches in a
 * wrapped application context to hold a lookup inside the content resolver. It then checks the
 * status seen mid-lookup, and that a stale lookup finishing late does not overwrite a newer
 * result. Observers must be called on the main looper.
 */
package com.solsatra.tracking.devicePlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest
{
	/** Holds the ad-id lookup at the content resolver until the test lets it go. */
	public static class HeldActivity extends Activity
	{
		/**
		 * Starts at zero, so lookups pass straight through until a test swaps in a latch of one.
		 */
		CountDownLatch lookup = new CountDownLatch(0);
		/**
		 * Counted down when a lookup reaches the resolver, letting the test wait until the lookup
		 * holds this context.
		 */
		CountDownLatch entered = new CountDownLatch(1);

		@Override
		public Context getApplicationContext()
		{
			// Only the application context's resolver blocks. The activity's own resolver, which
			// the test uses to write settings, never waits.
			return new ContextWrapper(super.getApplicationContext())
			{
				@Override
				public ContentResolver getContentResolver()
				{
					entered.countDown();
					try { lookup.await(); } catch (InterruptedException ignored) { }
					return super.getContentResolver();
				}
			};
		}
	}

	private PermissionStatus status;
	private String id;
	private boolean onMainLooper;

	@Before
	public void resetStatics() throws Exception
	{
		// Both fields must be null for isInitialized to report false, and for the getters to
		// return empty strings before init.
		for (String name : new String[] { "appContext", "telephony" })
		{
			Field field = DeviceInfo.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Test
	public void deviceFacts()
	{
		assertFalse(DeviceInfo.isInitialized());
		assertEquals("", DeviceInfo.getCountry());
		assertEquals("", DeviceInfo.getLanguage());
		assertEquals("", DeviceInfo.getSimOperator());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DeviceInfo.init(activity);
		assertTrue(DeviceInfo.isInitialized());
		ShadowBuild.setManufacturer("Google");
		ShadowBuild.setModel("Pixel 8");
		// The expected value is the lower-cased manufacturer and the model, joined by an
		// underscore.
		assertEquals("google_Pixel 8", DeviceInfo.getModel());
		assertEquals("15", DeviceInfo.getOsVersion());
		assertEquals("US", DeviceInfo.getCountry());
		assertEquals("en", DeviceInfo.getLanguage());
		assertFalse(DeviceInfo.isAppEncrypted());

		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setNetworkCountryIso("de");
		shadowOf(telephony).setSimOperator("26201");
		// Once telephony reports a network country, it replaces the locale's country, and "de"
		// comes back upper-cased as "DE".
		assertEquals("DE", DeviceInfo.getCountry());
		assertEquals("26201", DeviceInfo.getSimOperator());
	}

	@Test
	public void advertisingId() throws Exception
	{
		HeldActivity activity = Robolectric.buildActivity(HeldActivity.class).setup().get();
		ContentResolver resolver = activity.getContentResolver();
		Settings.Secure.putString(resolver, "advertising_id", "ad-id-1");
		DeviceInfo.init(activity);

		refresh();
		awaitObserver(PermissionStatus.Allowed, "ad-id-1");
		// Allowed has ordinal 1.
		assertEquals(1, DeviceInfo.getAdIdentifierPermissionStatus().getOrdinal());

		Settings.Secure.putInt(resolver, "limit_ad_tracking", 1);
		activity.lookup = new CountDownLatch(1);
		refresh();
		// The lookup is blocked on the latch, yet the status already reads Undefined. This shows
		// that refresh resets it and does the lookup off the calling thread.
		assertEquals(PermissionStatus.Undefined, DeviceInfo.getAdIdentifierPermissionStatus());
		activity.lookup.countDown();
		awaitObserver(PermissionStatus.Denied, "");

		// A lookup that ends after a newer refresh leaves the newer result alone.
		activity.entered = new CountDownLatch(1);
		activity.lookup = new CountDownLatch(1);
		refresh();
		// Waiting here ensures the older lookup has already taken the held context before init
		// swaps in a plain activity.
		activity.entered.await();
		DeviceInfo.init(Robolectric.buildActivity(Activity.class).setup().get());
		Settings.Secure.putString(resolver, "advertising_id", null);
		refresh();
		// The newer lookup finds no id and reports Undefined with an empty id.
		awaitObserver(PermissionStatus.Undefined, "");
		Settings.Secure.putString(resolver, "advertising_id", "ad-id-2");
		status = null;
		// Releasing the stale lookup after ad-id-2 is stored must still leave Undefined and an
		// empty id. Clearing status first proves that a callback really arrived.
		activity.lookup.countDown();
		awaitObserver(PermissionStatus.Undefined, "");
	}

	private void refresh()
	{
		status = null;
		DeviceInfo.refreshAdIdentifier((newStatus, advertisingId) ->
		{
			// Recorded in every observer call so that awaitObserver can require main-looper
			// delivery.
			onMainLooper = Looper.myLooper() == Looper.getMainLooper();
			status = newStatus;
			id = advertisingId;
		});
	}

	private void awaitObserver(PermissionStatus expected, String expectedId) throws InterruptedException
	{
		// Polls for up to about five seconds (500 × 10 ms), idling the main looper each time so
		// callbacks posted to it can run.
		for (int i = 0; i < 500 && status == null; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(expected, status);
		assertEquals(expectedId, id);
		assertTrue(onMainLooper);
	}
}
