/*
 * Holds one lazily created EncryptedSharedPreferences instance and uses it to read and write the
 * cipher key, the IV and a Gson-serialized Home object. getSharedPreference must be called before
 * any other method, since each of them uses sharedPref!! and throws NullPointerException while it
 * is null.
 */
package com.tech.mymusicapp.utils.encrypt

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tech.mymusicapp.remote_model.Home

class EncryptedPrefUtil {
    companion object{

        var sharedPref: SharedPreferences? = null
        val HOME_OBJECT = "homeEncryptList"

        fun getSharedPreference (context: Context){

            // Creating the store only when it is null keeps one instance for the process, and
            // later calls ignore their context.
            if (sharedPref ==null){

                // The master key is fetched from, or created in, the Android Keystore and protects
                // the whole preference file.
                val masterKeys = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
                sharedPref = context.let {
                    EncryptedSharedPreferences.create(
                        "secret_shared_prefs",
                        masterKeys,
                        it, // Context
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                    )
                }
            }
        }

        fun saveSecretKey(value: String?){
            val editor = sharedPref!!.edit()
            editor.putString("SECRET_KEY", value)
            // apply updates the in-memory values at once and writes to disk in the background, so
            // a following getSecretKey already sees the new key.
            editor.apply()
        }

        fun getSecretKey() : String? {

            return sharedPref!!.getString("SECRET_KEY", null)
        }
        fun getIvParameter() : String? {

            return sharedPref!!.getString("IV_PARAMETER_SPEC", null)
        }

        fun saveIvParameter(value: String?){
            val editor = sharedPref!!.edit()
            editor.putString("IV_PARAMETER_SPEC", value)
            editor.apply()
        }

        fun saveHomeList(home: Home?){

            // A null home is stored as the JSON text null, which getHomeList turns back into null.
            val  homeString=  Gson().toJson(home)

            val editor = sharedPref!!.edit()
            editor.putString(HOME_OBJECT, homeString)
            editor.apply()
        }

        fun getHomeList() :Home?{

            val homeListString = sharedPref!!.getString(HOME_OBJECT, null)

            val homeType = object : TypeToken<Home>() {}.type
             // Gson returns null when nothing was ever saved, because the string read above is
             // then null.
             return Gson().fromJson(homeListString, homeType)

        }

    }




}
