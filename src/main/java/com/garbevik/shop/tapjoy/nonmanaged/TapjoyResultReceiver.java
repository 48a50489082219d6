/*
 * Passes each result this receiver gets on to a callback, if one is set.
 */
package com.garbevik.shop.tapjoy.nonmanaged;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class TapjoyResultReceiver extends ResultReceiver {

    protected TapjoyResultReceiver() {
        // With a null handler, results are delivered on the sending thread rather than posted to a
        // looper.
        super((Handler) null);
    }
    private ResultCallback callback;

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (callback != null) {
            callback.onResult(resultCode, resultData);
        }
    }
}
