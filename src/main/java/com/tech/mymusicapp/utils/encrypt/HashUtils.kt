package com.tech.mymusicapp.utils.encrypt

import java.security.MessageDigest

/**
 * Various hash utilities
 */
object HashUtils {

    /**
     * Converts the input string to a sha1 string.
     *
     * @param input the string to hash
     * @return Sha1 string
     */
    fun sha1(input: String): String {
        return hashString("SHA-1", input)
    }

    private fun hashString(type: String, input: String): String {
        val HEX_CHARS = "0123456789ABCDEF"
        val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray(Charsets.UTF_8))
        val result = StringBuilder(bytes.size * 2)

        bytes.forEach {
            val i = it.toInt()
            result.append(HEX_CHARS[i shr 4 and 0x0f])
            result.append(HEX_CHARS[i and 0x0f])
        }

        return result.toString()
    }
}
