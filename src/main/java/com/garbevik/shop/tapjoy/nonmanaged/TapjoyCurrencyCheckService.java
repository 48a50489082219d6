/*
 * Checks whether a currency has an amount waiting and hands that amount to a ResultReceiver. Each
 * intent needs network access and a Currency extra. The currency is skipped if it was checked
 * within the last seven days. Otherwise a GET goes through the shared Volley queue to a primary
 * and a backup server. CurrencyResponseListener is given the service, currency and receiver.
 * deliverAmount turns a response body into result code 0 carrying "amount" and "currency". Because
 * both servers are asked, the receiver can get two results for one intent.
 */
package com.garbevik.shop.tapjoy.nonmanaged;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.veldazo.mobile.tools.device.id.DeviceIdProvider;
import com.veldazo.mobile.tools.network.NetworkUtils;
import com.veldazo.mobile.tools.network.RequestQueueProvider;
import com.veldazo.mobile.tools.misc.BugsenseService;

public class TapjoyCurrencyCheckService extends IntentService {

	private RequestQueue requestQueue;

	public TapjoyCurrencyCheckService() {
		super("TapjoyCurrencyCheckService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		synchronized (this) {
			// Without a network the service stops at once and sends nothing.
			if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				stopSelf();
				return;
			}
			if (intent == null) {
				BugsenseService.instance.logException(new RuntimeException("intent is null, to jest dziwne, nie powinno tak byc"));
				return;
			}
			ResultReceiver r = intent.getParcelableExtra("receiver");
			Currency currency = (Currency) intent.getSerializableExtra("currency");
			if (currency == null) {
				return;
			}

			if (!isCurrencyChecked(currency)) {
				sendCurrencyRequest(r, currency, "http://currency-api.example/showCurrency/");
				sendCurrencyRequest(r, currency, "http://currency-backup.example/tapjoy-web/showCurrency/");
			}
		}
	}

	private void sendCurrencyRequest(ResultReceiver r, Currency currency, String getUrl) {
		final Context applicationContext = getApplicationContext();
		requestQueue = RequestQueueProvider.getRequestQueue(applicationContext);
		final String deviceId = DeviceIdProvider.getInstance(applicationContext).getDeviceId();
		// For example, currency id "gold" gives base + "gold?deviceId=" + the device id.
		final String fullUrl = getUrl + currency.getId() + "?deviceId=" + deviceId;
		final StringRequest stringr = new StringRequest(StringRequest.Method.GET, fullUrl,
				new CurrencyResponseListener(this, currency, r),
				new CurrencyErrorListener(this));
		requestQueue.add(stringr);
	}

	/**
	 * A body that is not a number, zero or negative leaves amount at 0, so nothing is sent. For
	 * example, "15" sends code 0 with amount 15.
	 */
	protected void deliverAmount(String response, Currency currency, ResultReceiver receiver) {
		int amount = 0;
		try {
			amount = Integer.valueOf(response);
		} catch (NumberFormatException e) {
		}
		if (amount > 0) {
			Bundle bundle = new Bundle();
			bundle.putInt("amount", amount);
			bundle.putSerializable("currency", currency);
			receiver.send(0, bundle);

		}
	}

	/**
	 * Returns true, meaning skip the request, when the flag under the currency name is true and
	 * the time under name + "_time" is under seven days old. When neither key is stored, the
	 * defaults (true and now) give 0 days and true. Any exception gives false, so the requests go
	 * out.
	 */
	private boolean isCurrencyChecked(Currency currency) {
		final long updateTime;
		final int days;
		boolean result = true;
		try {
			final SharedPreferences currencyCheckedSharedPreferences = getSharedPreferences("currencyChecked", Context.MODE_PRIVATE);
			if (currencyCheckedSharedPreferences.getBoolean(currency.getName(), true)) {
				updateTime = currencyCheckedSharedPreferences.getLong(currency.getName() + "_time", System.currentTimeMillis());
				// Integer division by 86,400,000 ms truncates: 6.9 days becomes 6, which still
				// counts as checked.
				days = (int) ((System.currentTimeMillis() - updateTime) / (1000 * 60 * 60 * 24l));
				if (days < 7) {
					return true;
				}
			}
			result = false;
		} catch (Exception e) {
			Log.e("IAS", e.getMessage(), e);
			BugsenseService.instance.logException(e);
			result = false;
		}
		return result;

	}
}
