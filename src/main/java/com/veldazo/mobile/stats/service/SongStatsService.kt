/*
 * Collects song answers and posts them to the stats server in groups of four. Answers go into an
 * in-memory buffer. Once it holds more than three entries, flush copies the buffer, clears it and
 * sends the copy from a GlobalScope coroutine. A failure is logged, and that batch is dropped.
 */
package com.veldazo.mobile.stats.service

import android.util.Log
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST

class SongStatsService(retrofit: Retrofit) {

	private val apiAdapter = retrofit.create(ApiInterface::class.java)

	private val buffer = mutableListOf<SongAnswer>()

	fun correctAnswer(categoryId: Int, songId: Int) {
		buffer.add(SongAnswer(categoryId.toLong(), songId.toLong(), true))
		// The fourth answer triggers a send of four. Fewer than four answers stay in the buffer.
		if (buffer.size > 3) {
			flush()
		}
	}

	fun wrongAnswer(categoryId: Int, songId: Int) {
		buffer.add(SongAnswer(categoryId.toLong(), songId.toLong(), false))
		if (buffer.size > 3) {
			flush()
		}
	}

	private fun flush() {
		val copyList = mutableListOf(*buffer.toTypedArray())
		buffer.clear()
		GlobalScope.launch {
			try {
				apiAdapter.answer(copyList).await()
			} catch (e: Exception) {
				Log.e("GTS", e.message, e)
			}
		}
	}

	private interface ApiInterface {

		@POST("songs/answers")
		fun answer(@Body songAnswers: List<SongAnswer>): Deferred<Unit>
	}
}
