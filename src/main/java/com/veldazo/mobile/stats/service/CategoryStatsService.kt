/*
 * Reports category events (started, finished, unlocked, level reached) to the stats server without
 * waiting for a result. Each public method launches a GlobalScope coroutine that awaits the POST
 * and logs any exception. The method returns that Job, so callers may join or cancel it. Nothing
 * is reported back on success or failure.
 */
package com.veldazo.mobile.stats.service

import android.util.Log
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

class CategoryStatsService(retrofit: Retrofit) {

	private val apiAdapter = retrofit.create(ApiInterface::class.java)

	fun started(categoryId: Int) = GlobalScope.launch {
		try {
			apiAdapter.started(categoryId).await()
		} catch (e: Exception) {
			Log.e("GTS", e.message, e)
		}
	}

	fun finished(categoryId: Int) = GlobalScope.launch {
		try {
			apiAdapter.finished(categoryId).await()
		} catch (e: Exception) {
			Log.e("GTS", e.message, e)
		}
	}

	fun unlock(categoryId: Int) = GlobalScope.launch {
		try {
			apiAdapter.unlock(categoryId).await()
		} catch (e: Exception) {
			Log.e("GTS", e.message, e)
		}
	}

	/**
	 * The category id goes in the path, while the level is sent as a JSON body wrapped in
	 * LevelReached.
	 */
	fun levelReached(categoryId: Int, level: Int) = GlobalScope.launch {
		try {
			apiAdapter.levelReached(categoryId, LevelReached(level)).await()
		} catch (e: Exception) {
			Log.e("GTS", e.message, e)
		}
	}
	
	private interface ApiInterface {

		@POST("categories/started/{categoryId}")
		fun started(@Path("categoryId") categoryId: Int): Deferred<Unit>

		@POST("categories/finished/{categoryId}")
		fun finished(@Path("categoryId") categoryId: Int): Deferred<Unit>

		@POST("categories/unlock/{categoryId}")
		fun unlock(@Path("categoryId") categoryId: Int): Deferred<Unit>

		@POST("categories/levelReached/{categoryId}")
		fun levelReached(
				@Path("categoryId") categoryId: Int,
				@Body levelReached: LevelReached
		): Deferred<Unit>
	}
}
