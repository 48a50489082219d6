package com.veldazo.mobile.tools.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

/**
 * Plays the game's short sounds, raw resources of the app, through one SoundPool. A sound is
 * loaded on its first play and starts as soon as it has loaded.
 */
class SoundUtils(context: Context) {

    private val context: Context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(MAX_STREAMS)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    /** raw resource id -> SoundPool sample id */
    private val sampleIds = ConcurrentHashMap<Int, Int>()
    private val loadedSamples = ConcurrentHashMap.newKeySet<Int>()
    private val samplesToPlayOnLoad = ConcurrentHashMap.newKeySet<Int>()

    init {
        soundPool.setOnLoadCompleteListener { pool, sampleId, status ->
            if (status == 0) {
                loadedSamples.add(sampleId)
                if (samplesToPlayOnLoad.remove(sampleId)) play(pool, sampleId)
            }
        }
    }

    fun playSound(rawResourceId: Int) {
        val sampleId = sampleIds.getOrPut(rawResourceId) { soundPool.load(context, rawResourceId, 1) }
        if (loadedSamples.contains(sampleId)) {
            play(soundPool, sampleId)
        } else {
            samplesToPlayOnLoad.add(sampleId)
        }
    }

    /**
     * Plays the sound after delayInMillis, e.g. to let a button animation start first.
     */
    fun playSound(rawResourceId: Int, delayInMillis: Int) {
        handler.postDelayed({ playSound(rawResourceId) }, delayInMillis.toLong())
    }

    private fun play(pool: SoundPool, sampleId: Int) {
        pool.play(sampleId, 1f, 1f, 1, 0, 1f)
    }

    private companion object {
        const val MAX_STREAMS = 4
    }
}
