/*
 * Lazily created singleton that supplies the Google advertising id. getAdvertisingId returns the
 * in-memory cache, or else the value last saved in the "GoogleAdId" preferences, and then starts a
 * background fetch that refreshes both. The first call can therefore return null while later calls
 * see the fetched id. When Play Services is unavailable or an unexpected error occurs, the cache
 * holds an installation-based device id instead, which is not saved.
 */
package com.veldazo.mobile.tools.google.advert;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.veldazo.mobile.tools.commonutils.DeviceUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class GoogleAdvertisingIdUtils {

	private SharedPreferences sharedPreferences;

	/**
	 * Static, so it is shared across instances and written from the fetch thread.
	 */
	private static String advertisingIdCache;

	private static GoogleAdvertisingIdUtils INSTANCE;

	// Private to guarantee singleton:
	private GoogleAdvertisingIdUtils(Context context) {
		this.sharedPreferences = context.getSharedPreferences("GoogleAdId", 0);
		// The application context is kept for use by the background thread.
		this.context = context.getApplicationContext();
	}

	/**
	 * Only the context from the first call builds the instance; later contexts are ignored.
	 */
	public static GoogleAdvertisingIdUtils getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new GoogleAdvertisingIdUtils(context);
		}
		return INSTANCE;
	}

	private Context context;

	/**
	 * Each call starts a new thread; results arrive only through the cache and preferences.
	 */
	public void fetchGoogleAdvertisingIdInAsync() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient
							.getAdvertisingIdInfo(context);
					// A null result leaves the cached and saved ids unchanged.
					if (adInfo != null) {
						String advertisingId = adInfo.getId();

						// Saved before caching, so the id is still available after a restart.
						saveGoogleIdToSharedPreferences(advertisingId);
						advertisingIdCache = advertisingId;

					}

				} catch (IOException e) {
					Log.e("android-tools", e.getMessage(), e);
					// Unrecoverable error connecting to Google Play services
					// (e.g.,
					// the old version of the service doesn't support getting
					// AdvertisingId).
				} catch (GooglePlayServicesNotAvailableException e) {
					// This fallback lives only in memory and is replaced by the next successful
					// fetch.
					advertisingIdCache = DeviceUtils.getDeviceIdBasedOnInstallation(context);
					Log.e("android-tools",
							"Google Play Services not available - returning id based on installation - " + e.getMessage(),
							e);
					// Google Play services is not available entirely.
				} catch (GooglePlayServicesRepairableException e) {
					Log.e("android-tools", e.getMessage(), e);
					// Encountered a recoverable error connecting to Google Play
					// services.

				} catch (Exception e) {
					Log.e("android-tools", e.getMessage(), e);
					try {
						advertisingIdCache = DeviceUtils.getDeviceIdBasedOnInstallation(context);
					} catch (Exception e1) {
						Log.e("android-tools", "didn't get from installation " + e1.getMessage(), e1);
					}
				}
			}
		});

		t.start();

	}

	private void saveGoogleIdToSharedPreferences(String advertisingId) {
		// commit() writes synchronously, which runs on the fetch thread here.
		sharedPreferences.edit().putString("googleAdvertisingId", advertisingId).commit();
	}

	private String getAdvertisingIdFromSharedPreferences() {
		return sharedPreferences.getString("googleAdvertisingId", null);
	}

	public String getAdvertisingId() {

		String advertId;
		if (advertisingIdCache != null) {
			advertId = advertisingIdCache;
		} else {
			advertId = getAdvertisingIdFromSharedPreferences();

		}
		// The refresh starts on every call, even when a cached id is returned.
		fetchGoogleAdvertisingIdInAsync();
		return advertId;

	}

}
