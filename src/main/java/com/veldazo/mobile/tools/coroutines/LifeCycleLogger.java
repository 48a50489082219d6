/*
 * Logs each lifecycle event of the owner this observer is added to, at error level under one tag.
 * Arrow counts mirror depth: ">" create, ">>" start, ">>>" resume, then "<<<" pause, "<<" stop,
 * "<" destroy, so paired events line up when reading logcat.
 */
package com.veldazo.mobile.tools.coroutines;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public final class LifeCycleLogger implements LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public final void onCreate() {
        Log.e("GTS", "> on_create");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public final void onStart() {
        Log.e("GTS", ">> on_start");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public final void onResume() {
        Log.e("GTS", ">>> on_resume");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public final void onPause() {
        Log.e("GTS", "<<< on_pause");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public final void onStop() {
        Log.e("GTS", "<< on_stop");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void onDestroy() {
        Log.e("GTS", "< on_destroy");
    }
}
