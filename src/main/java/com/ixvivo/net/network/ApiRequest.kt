/*
 * Builds a Retrofit ApiInterface for each field from one OkHttpClient that follows no redirects,
 * and shares them through the lazily created singleton instance. Each builder lists the scalars
 * converter before Gson, so String results stay raw text and other types go through a lenient
 * Gson. The coroutine call adapter lets interface methods return Deferred results.
 */
package com.ixvivo.net.network

import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The Retrofit clients behind Api. Every call passes a full URL, except uploadFile's path, which
 * resolves against BASE_URL.
 */
class ApiRequest {
    private val client = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build()

    val request: ApiInterface? = create(client)
    /**
     * This is the one client here that follows both plain and TLS redirects; newBuilder keeps the
     * base client's connection pool and dispatcher.
     */
    val requestFollowRdr: ApiInterface? = create(client.newBuilder().followRedirects(true).followSslRedirects(true).build())
    val requestFull: ApiInterface? = create(client)
    val requestUpload: ApiInterface? = create(client)
    val requestRetrofit: ApiInterface = create(client)
    val requestCoroutine: ApiInterface = create(client)

    private fun create(client: OkHttpClient): ApiInterface {
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
            .create(ApiInterface::class.java)
    }

    companion object {
        const val BASE_URL = "https://localhost/"

        val instance: ApiRequest by lazy {
            ApiRequest()
        }
    }
}
