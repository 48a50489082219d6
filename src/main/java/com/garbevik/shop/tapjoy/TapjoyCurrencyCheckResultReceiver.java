/*
 * Handles the result a currency check sends back. For result code 0 with an amount the validator
 * accepts, it marks the currency as checked, reports its use with the device id to two endpoints,
 * and then notifies the callback.
 */
package com.garbevik.shop.tapjoy;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.veldazo.mobile.tools.device.id.DeviceIdProvider;
import com.veldazo.mobile.tools.validation.CurrencyAmountValidator;
import com.garbevik.shop.CurrencyCheckCallback;
import com.garbevik.shop.tapjoy.nonmanaged.Currency;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class TapjoyCurrencyCheckResultReceiver extends ResultReceiver implements Serializable {

    /**
     * Held weakly, so the callback may be gone by the time a result arrives.
     */
    private final WeakReference<CurrencyCheckCallback> listenerRef;
    private final Context appContext;
    private final CurrencyAmountValidator amountValidator;

    public TapjoyCurrencyCheckResultReceiver(Context context, Handler handler, CurrencyCheckCallback listener,
                                             CurrencyAmountValidator amountValidator) {
        super(handler);
        // The application context is stored instead of the given one, so the receiver holds no
        // Activity passed in.
        Context appContext = context.getApplicationContext();

        listenerRef = new WeakReference<>(listener);
        this.appContext = appContext;
        this.amountValidator = amountValidator;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Only code 0 is acted on; any other code is ignored. The check service sends 0, and only
        // when the parsed amount is above zero.
        switch (resultCode) {
            case 0:
                int amount = resultData.getInt("amount");
                if (amountValidator.isValid(amount)) {
                    final Currency currency = (Currency) resultData.getSerializable("currency");
                    UseCurrencyApi.setCurrencyChecked(appContext, currency, true);
                    final String deviceID = DeviceIdProvider.getInstance(appContext).getDeviceId();
                    // Use is reported to both the primary and the backup endpoint, one after the
                    // other, whatever the first call does.
                    UseCurrencyApi.useCurrency(currency.getId(), deviceID, appContext, "http://currency-api.example/useCurrency/");
                    UseCurrencyApi.useCurrency(currency.getId(), deviceID, appContext, "http://currency-backup.example/tapjoy-web/useCurrency/");
                    final CurrencyCheckCallback listener = listenerRef.get();
                    // Null when the callback has been collected; then the currency is still
                    // recorded and reported, but no one is told.
                    if (listener != null)
                        listener.onCurrencyAdded();
                }
                break;
        }
    }
}
