package com.veldazo.mobile.tools.sound

import android.content.Context

/**
 * Hands out one SoundUtils for the whole app, built from the application context.
 */
object SoundUtilsFactory {

    private var instance: SoundUtils? = null

    @Synchronized
    fun getInstance(context: Context): SoundUtils =
        instance ?: SoundUtils(context.applicationContext).also { instance = it }
}
