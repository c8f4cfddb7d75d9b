/*
 * Holds one lazily built Retrofit instance for the app's API, set up with an OkHttp client's
 * timeouts and a lenient Gson converter, against a base URL read once when the companion is
 * initialised.
 */
package com.tech.mymusicapp.service

import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class APIInitiate {

    companion object {
       // The system property "api.base.url" points the app at another backend.
       val BASE_URL: String = System.getProperty("api.base.url") ?: "https://api.songstore.example"
       var ALBUM_BASE_URL = String()
       var retrofit: Retrofit? = null
       val client: Retrofit @JvmName("client") get() = getClient()
        fun getClient(): Retrofit {
            // The first call builds the instance; later calls return the cached one.
            if (retrofit == null) {

                val client: OkHttpClient = OkHttpClient.Builder()
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build()

                val gson = GsonBuilder()
                    .setLenient()
                    .create()

                retrofit = Retrofit.Builder().baseUrl(BASE_URL).client(client).addConverterFactory(
                    GsonConverterFactory.create(gson)).build()
            }
            return retrofit!!
        }
    }
}
