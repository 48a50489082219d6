/*
 * Sends a device's push registration to one fixed push server with an HTTP GET. A single Retrofit
 * instance is built when the object is first used, and it turns the FCMServerAPI interface into
 * calls. register runs the call synchronously and returns the raw response without checking its
 * status code.
 */
package com.veldazo.gcm.client.service

import com.veldazo.mobile.tools.net.OkHttpClientForGarbeVikDomainFactory
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

object FCMServerService {

    private val retrofit: Retrofit
    private val fcmServerAPI: FCMServerAPI

    init {
        retrofit = Retrofit.Builder()
                .baseUrl("https://gcm.push-server.example:8443/gcm-server/")
                .client(OkHttpClientForGarbeVikDomainFactory.getClient(HttpLoggingInterceptor.Level.BASIC))
                .build()
        fcmServerAPI = retrofit.create(FCMServerAPI::class.java)
    }

    fun register(appPackage: String, deviceId: String, regId: String): Response<ResponseBody> {
        // execute blocks the caller until the server answers and throws on network failure, so
        // this must not be called from the Android main thread.
        return fcmServerAPI.register(appPackage, deviceId, regId).execute()
    }

    interface FCMServerAPI {
        @GET("gcm/registration/register")
        fun register(@Query("appPackage") appPackage: String,
                     @Query("deviceId") deviceId: String,
                     @Query("regId") regId: String): Call<ResponseBody>
    }
}
