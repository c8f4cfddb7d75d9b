/*
 * Builds AES ciphers for the app's file data from a key and IV that are created once and kept in
 * EncryptedPrefUtil's encrypted preferences. getInstance must run first so that those preferences
 * exist, because every key or IV lookup goes through that store. The first lookup of a missing key
 * or IV generates and saves one, and later calls reuse the stored value. Data encrypted by
 * encryptionCipher or encode can therefore be reversed by decryptionCipher or decode only while
 * those stored values remain.
 */
package com.tech.mymusicapp.utils.encrypt

import android.content.Context
import android.util.Base64
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class EncryptDecryptUtil {
    companion object {

        /**
         * Only opens the shared preference store and returns nothing; a null context fails here at
         * the !! assertion.
         */
        fun getInstance(context: Context?) {
            EncryptedPrefUtil.getSharedPreference(context!!)
        }

        //16 byte of 0
        val ivParameterSpec : IvParameterSpec get(){
            val iv = ByteArray(16)

            return IvParameterSpec(iv)
        }

        // Saved IV, or a new random one that is stored for later use
        val IvParameter : IvParameterSpec get(){

            val savedIv = EncryptedPrefUtil.getIvParameter()

            if (savedIv != null && savedIv.isNotEmpty()){

                val ivParameter = Base64.decode(savedIv, Base64.NO_WRAP)
                return IvParameterSpec(ivParameter)
            }else{

                // 16 bytes matches the AES block size, which both CBC and CTR need for the IV.
                val ivParameter = ByteArray(16)
                val sRandom = SecureRandom()
                sRandom.nextBytes(ivParameter)

                // Stored as NO_WRAP Base64 so that the decode branch above reads back exactly the
                // same 16 bytes.
                val encodeIv = Base64.encodeToString(ivParameter, Base64.NO_WRAP)
                EncryptedPrefUtil.saveIvParameter(encodeIv)

                return IvParameterSpec(ivParameter)
            }
        }

        @Throws(Exception::class)
        fun encryptionCipher(): Cipher {
            val secretKey = getSecretKey()!!
            val encoded = secretKey.encoded
            val secretKeySpec =
                SecretKeySpec(encoded, 0, encoded.size, "AES")
            // CTR turns AES into a stream cipher, so the output is as long as the input: 100 bytes
            // in gives 100 bytes out.
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, IvParameter)
            return cipher
        }

        @Throws(
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            NoSuchPaddingException::class
        )
        fun decryptionCipher(): Cipher {
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), IvParameter)
            return cipher
        }

        @Throws(Exception::class)
        fun encode(yourKey: SecretKey, fileData: ByteArray?): ByteArray? {
            val raw = yourKey.encoded
            val skeySpec =
                SecretKeySpec(raw, 0, raw.size, "AES")
            // PKCS5 padding rounds the output up to the next multiple of 16 and always adds at
            // least one byte, so 100 bytes become 112 and 96 bytes also become 112.
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC")
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, IvParameter)

            return cipher.doFinal(fileData)
        }

        @Throws(Exception::class)
        fun decode(yourKey: SecretKey?, fileData: ByteArray?) : ByteArray {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC")
            // With a key or IV other than the ones encode used, doFinal usually throws a padding
            // exception instead of returning data.
            cipher.init(Cipher.DECRYPT_MODE, yourKey, IvParameter)

             return cipher.doFinal(fileData)
        }

        @Throws(Exception::class)
        fun saveSecretKey( secretKey: SecretKey){
            val encodeKey = Base64.encodeToString(secretKey.encoded, Base64.NO_WRAP)
            EncryptedPrefUtil.saveSecretKey(encodeKey)
        }

        fun getSecretKey() : SecretKey?{

            val savedKey = EncryptedPrefUtil.getSecretKey()

            // A stored key is rebuilt from its Base64 bytes, so its size is whatever was saved,
            // which is 32 bytes for keys made below.
            if (savedKey != null  && savedKey.isNotEmpty()){

                val encodeKey = Base64.decode(savedKey, Base64.NO_WRAP)
                return SecretKeySpec(encodeKey, 0, encodeKey.size, "AES")
            }else{

                //default 256bit
                var keyGen: KeyGenerator? = null
                val sRandom = SecureRandom()

                try {
                    keyGen = KeyGenerator.getInstance("AES") //using default provider
                } catch (e: NoSuchAlgorithmException) {
                    e.printStackTrace()
                }

                // If getInstance failed above, keyGen is still null and this line throws
                // NullPointerException.
                keyGen!!.init(256, sRandom)

            val secretKey =  keyGen.generateKey()
                // Saving before returning means the next call takes the stored branch and gets the
                // same key.
                saveSecretKey(secretKey)
               return secretKey
            }
        }
    }
}
