/*
 * Fetches leaderboard info for one country through a Retrofit interface whose call returns a
 * coroutine Deferred, which the caller must await to get the list.
 */
package com.veldazo.mobile.leaderboards.service

import com.garbevik.server.leaderboard.model.LeaderboardInfo
import kotlinx.coroutines.Deferred
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

internal class LeaderboardInfoService(retrofit: Retrofit) {

	private val apiAdapter: ApiInterface = retrofit.create(ApiInterface::class.java)

	fun getLeaderboardsInfos(country: String): Deferred<List<LeaderboardInfo>> {
		// The application query value is fixed here. The server's mutable list is handed out typed
		// as a read-only List.
		return apiAdapter.getLeaderboardInfo("gts", country)
	}

	/**
	 * Retrofit API for the leaderboard info endpoints.
	 */
	private interface ApiInterface {

		@GET("/leaderboardInfo/getLeaderboardInfos")
		fun getLeaderboardInfo(
				@Query("application") application: String,
				@Query("country") country: String
		): Deferred<MutableList<LeaderboardInfo>>

	}
}
