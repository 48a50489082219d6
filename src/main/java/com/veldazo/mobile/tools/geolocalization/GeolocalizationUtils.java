/*
 * Finds a country code in two independent ways. The synchronous path tries the telephony network
 * country, then the SIM country, then reverse-geocodes the last network-provider location, and
 * falls back to the default locale. The asynchronous path queries an IP lookup service through
 * Retrofit with a Jackson converter and reports to listener callbacks. The Retrofit service is
 * built on first use and kept in a static field for later calls.
 */
package com.veldazo.mobile.tools.geolocalization;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.http.GET;

public class GeolocalizationUtils {

    /**
     * Null until getIpInfoService first runs, then reused.
     */
    private static IpInfoService service;
    /*
     * Tries to obtain country code from the network, then from the SIM, then from the last known location,
     * and as last resort from the default locale.
     */
    public static String getCountryCodeImmediately(Context context) {
        String countryCode = null;
        // Any exception in these steps, such as a SecurityException from getLastKnownLocation
        // without location permission, is logged and leads to the locale fallback.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = telephonyManager.getNetworkCountryIso();
            // Null and empty both count as no answer, so the next source is tried.
            if (countryCode!=null && !"".equals(countryCode)) {
                return countryCode;
            }

            countryCode = telephonyManager.getSimCountryIso();
            if (countryCode!=null && !"".equals(countryCode)) {
                return countryCode;
            }

            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (locationNetwork != null) {
                // Arguments go longitude first; decodeCountryCode swaps them into the Geocoder's
                // latitude-first order.
                countryCode = decodeCountryCode(context, locationNetwork.getLongitude(), locationNetwork.getLatitude());
                if (countryCode!=null) return countryCode;
            }
        } catch (Exception e) {
            Log.e("GeolocalizationUtils", e.getMessage(), e);
        }
        // Locale.getCountry() returns an empty string when the default locale has no region, so
        // callers can still receive "".
        countryCode = Locale.getDefault().getCountry();
        return countryCode;
    }

    /**
     * Asks the Geocoder for at most one address. An IOException leaves the list empty, and an
     * empty list gives null so the caller falls back to the locale.
     */
    private static String decodeCountryCode(Context context, double longitude, double latitude) {
        Geocoder gcd = new Geocoder(context);
        List<Address> addresses = new ArrayList<Address>();
        try {
            addresses = gcd.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            Log.e("GeolocalizationUtils", "could not obtain country code", e);
        }
        return addresses.size() > 0 ? addresses.get(0).getCountryCode() : null;
    }

    public interface OnCountryCodeObtainedListener {
        /*
         * NOTE: this callback is called in the main thread.
         */
        void onCountryCodeObtained(String countryCode);
    }

    public interface OnCountryCodeObtainedErrorListener {
        /*
         * NOTE: this callback is called in the main thread.
         */
        void onError();
    }

    /**
     * Obtains the ISO 3166-1 alpha-2 country code.
     */
    public static void getCountryCodeByIpAddress(final OnCountryCodeObtainedListener listener, final OnCountryCodeObtainedErrorListener errorListener) {
        // Returns at once; the result arrives later through the listeners, and a null listener is
        // skipped.
        IpInfoService ipInfoService = getIpInfoService();
        Call<IpInfo> call = ipInfoService.json();
        call.enqueue(new Callback<IpInfo>() {
            @Override
            public void onResponse(Call<IpInfo> call, Response<IpInfo> response) {
                // A response without a body, such as a non-2xx status, makes body() null. The
                // resulting exception, or one thrown by the listener, is caught and reported
                // through errorListener.
                try {
                    String countryCode = response.body().getCountry();
                    if (listener!=null) listener.onCountryCodeObtained(countryCode);
                } catch (Exception e) {
                    Log.e("GeolocalizationUtils", "exception in getCountryCodeByIpAddress()", e);
                    if (errorListener!=null) errorListener.onError();
                }
            }

            @Override
            public void onFailure(Call<IpInfo> call, Throwable t) {
                Log.e("GeolocalizationUtils", "exception in getCountryCodeByIpAddress()" + t.getMessage(), t);
                if (errorListener!=null) errorListener.onError();
            }
        });
    }

    public static IpInfoService getIpInfoService() {
        if (service!=null) return service;
        // Uses the IP lookup host as the base URL and Jackson to parse JSON bodies into IpInfo.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://ipinfo.io/")
                .addConverterFactory(JacksonConverterFactory.create())
                .build();

        service = retrofit.create(IpInfoService.class);
        return service;
    }

    /**
     * Only the country field is read; other JSON fields are ignored instead of failing
     * deserialisation.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class IpInfo {
        private String country;

        public String getCountry() {
            return country;
        }
    }

    public interface IpInfoService {
        @GET("json")
        Call<IpInfo> json();
    }
}
