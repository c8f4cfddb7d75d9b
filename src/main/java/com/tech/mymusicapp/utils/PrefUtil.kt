/*
 * Keeps app data in one SharedPreferences file: the auth token, an ads image name, arbitrary
 * strings, and an album list and a Home object stored as Gson JSON. Every method goes through the
 * companion's single sharedPref. getSharedPreference or getImageName has to run once with a
 * context first, because the other methods force it non-null and throw otherwise. Writes use
 * apply, so they reach disk in the background but a later read in the same process already sees
 * the new value.
 */
package com.tech.mymusicapp.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tech.mymusicapp.remote_model.Album
import com.tech.mymusicapp.remote_model.Home
import java.lang.reflect.Type

class PrefUtil {
    /**
     * Instance copy of the file name for callers that create a PrefUtil object; it has the same
     * value as the companion's.
     */
    val PREFS_NAME = "MY_PREF"


    companion object {
        val USER_ID = "USER_ID"
        val PREFS_NAME = "MY_PREF"

        val TOKEN_KEY = "TokenKey"
        val AUDIO_ALBUM = "AUDIOalbumList"
        val HOME_OBJECT = "home_me_list"

        val SAVE_ADS_IMAGE_NAME = "ads_image_name"
        /**
         * Set only by getImageName and getSharedPreference, and never replaced once set.
         */
        var sharedPref: SharedPreferences? = null


        fun saveImageName(name: String) {
            val editor = sharedPref!!.edit()
            editor.putString(SAVE_ADS_IMAGE_NAME, name)
            editor.apply()
        }

        fun getImageName(context: Context): String {
            if (sharedPref == null) {
                sharedPref = context.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE)
            }
            return sharedPref!!.getString(SAVE_ADS_IMAGE_NAME, "").toString()

        }

        /**
         * Only the first call opens the file; later calls keep the existing instance whatever
         * context they pass.
         */
        fun getSharedPreference(context: Context) {
            if (sharedPref == null) {
                sharedPref = context.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE)
            }
        }

        fun saveToken(tokenString: String) {
            val editor = sharedPref!!.edit()
            editor.putString(TOKEN_KEY, tokenString)
            editor.apply()
        }

        fun getToken(): String {
            // Returns an empty string when no token was saved.
            return sharedPref!!.getString(TOKEN_KEY, "")!!
        }

        val token: String @JvmName("token") get() = getToken()

        fun saveWithKey(keyString: String, keyValue: String) {
            val editor = sharedPref!!.edit()
            editor.putString(keyString, keyValue)
            editor.apply()
        }

        fun getStringWithKey(keyString: String): String? {
            // Returns null, not an empty string, for a missing key, unlike getToken.
            return sharedPref!!.getString(keyString, null)
        }


        fun setAudioAlbumsList(songs: List<Album>?) {
            val gson = Gson()
            val json: String = gson.toJson(songs)
            val editor: SharedPreferences.Editor = sharedPref!!.edit()
            editor.putString(AUDIO_ALBUM, json)
            editor.apply()
        }

        fun getAudioAlbumsList(): List<Album>? {
            val json: String? =
                sharedPref!!.getString(AUDIO_ALBUM, null)
            val gson = Gson()
            val albumListType: Type = object : TypeToken<List<Album>>() {}.type
             // With nothing stored, json is null and Gson returns null for a null string, so
             // callers get null rather than an empty list.
             return gson.fromJson(json, albumListType)
        }

        fun checkKey(key: String): Boolean {
            return sharedPref!!.contains(key)
        }

        fun saveHomeList(home: Home?) {
            val gson = Gson()
            // A null home serializes to the JSON text null, which getHomeList reads back as null.
            val json: String = gson.toJson(home)
            val editor: SharedPreferences.Editor = sharedPref!!.edit()
            editor.putString(HOME_OBJECT, json)
            editor.apply()
        }

        fun getHomeList(): Home? {
            val json: String? =
                sharedPref!!.getString(HOME_OBJECT, null)
            val gson = Gson()
            val homeType: Type = object : TypeToken<Home>() {}.type
            return gson.fromJson(json, homeType)
        }


    }
}
