/*
 * Koin module that builds the leaderboard network layer: a singleton request-signing Interceptor,
 * a Retrofit instance registered under the name "leaderboardRetrofit", and two services. Both
 * services look up that named binding, so they share one Retrofit instance and its client instead
 * of each building their own.
 */
package com.veldazo.mobile.leaderboards

import android.os.Handler
import android.os.Looper
import com.veldazo.mobile.leaderboards.service.LeaderboardInfoService
import com.veldazo.mobile.leaderboards.service.LeaderboardService
import com.veldazo.mobile.tools.commonutils.ApplicationUtils
import com.veldazo.mobile.tools.net.OkHttpClientForGarbeVikDomainFactory
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.URL
import java.net.URLDecoder

val leaderboardModule = module {
    // Appends an MD5 token of path, query and app signature to every request
    single {
        Interceptor { chain ->
            val request = chain.request()
            // The URL is decoded before parsing, so the hash covers the decoded path and query.
            // For ".../leaderboard/top?limit=10" the input is "/leaderboard/top" + "limit=10" +
            // signature. A URL without a query hashes only the path plus the signature.
            val url = URL(URLDecoder.decode(request.url().toString(), Charsets.UTF_8.name()))
            val token = String(
                Hex.encodeHex(DigestUtils.md5(url.path + (url.query ?: "") + ApplicationUtils.getAppSignature(androidContext())))
            )
            var newUrl = request.url().toString()
            // Uses "&" when a query already exists, so "/top?limit=10" becomes
            // "/top?limit=10&token=…" and "/top" becomes "/top?token=…". The token is added to the
            // original undecoded URL string, not the decoded one.
            newUrl = newUrl + (if (newUrl.contains("?")) "&token=" else "?token=") + token
            chain.proceed(request.newBuilder().url(newUrl).build())
        }
    }

    single("leaderboardRetrofit") {
        Retrofit.Builder()
            .baseUrl("https://leaderboards.example:8443/leaderboard/")
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            // Callbacks on the main thread, where Retrofit puts them on Android (on a plain JVM it would not)
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .client(OkHttpClientForGarbeVikDomainFactory.getClient(get(), HttpLoggingInterceptor.Level.BODY))
            .build()
    }

    single { LeaderboardService(androidContext(), get("leaderboardRetrofit")) }
    single { LeaderboardInfoService(get("leaderboardRetrofit")) }
}
