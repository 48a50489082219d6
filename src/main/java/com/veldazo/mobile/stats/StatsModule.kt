/*
 * Koin module that builds one Retrofit client for the stats server, registered under the name
 * "statsRetrofit", and provides singleton SongStatsService and CategoryStatsService built on it.
 * Resolving the client calls get() for an Interceptor, which fails unless one is registered in the
 * container. Responses are converted with Gson, and calls are adapted to Deferred.
 */
package com.veldazo.mobile.stats

import com.veldazo.mobile.stats.service.CategoryStatsService
import com.veldazo.mobile.stats.service.SongStatsService
import com.veldazo.mobile.tools.net.OkHttpClientForGarbeVikDomainFactory
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.dsl.module.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val statsModule = module {

	single(name = "statsRetrofit") {
		val interceptor: Interceptor = get()
		val client = OkHttpClientForGarbeVikDomainFactory.getClient(interceptor, HttpLoggingInterceptor.Level.BODY)
		Retrofit.Builder()
				.baseUrl("https://stats-server.example:8443/stats/")
				.addConverterFactory(GsonConverterFactory.create())
				.addCallAdapterFactory(CoroutineCallAdapterFactory())
				.client(client)
				.build()
	}

	single {
		SongStatsService(get(name = "statsRetrofit"))
	}

	single {
		CategoryStatsService(get(name = "statsRetrofit"))
	}

}
