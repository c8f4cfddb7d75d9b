/*
 * Checks that FileUtils stores a payload encrypted with EncryptDecryptUtil's cipher under the name
 * made from its id's SHA-1. It also checks that the bytes on disk differ from the plaintext and
 * that the decryption cipher reads them back to the same 5000 bytes.
 */
package com.tech.mymusicapp.utils.encrypt

import host.AppHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EncryptDecryptUtilTest {
    @Test
    fun anOfflineFileIsStoredEncryptedUnderItsSha1NameAndDecryptsBack() {
        AppHost.start()
        val context = RuntimeEnvironment.getApplication()
        // getInstance with the context runs before the static cipher getters are used below.
        EncryptDecryptUtil.getInstance(context)
        // toByte wraps modulo 256, so the payload is a varied pattern spanning many cipher blocks.
        val plain = ByteArray(5000) { (it * 7).toByte() }

        val file = FileUtils.getFilePath(context, HashUtils.sha1("42"))
        assertEquals("92CFCEB39D57D914ED8B14D0E37643DE0797AE56.mp3", file.name)
        // The folder is created before saving the file into it.
        file.parentFile!!.mkdirs()
        FileUtils.saveFile(context, EncryptDecryptUtil.encryptionCipher().doFinal(plain), file)

        // The stored bytes are not the plaintext.
        assertFalse(file.readBytes().contentEquals(plain))
        assertArrayEquals(plain, EncryptDecryptUtil.decryptionCipher().doFinal(FileUtils.readFile(file.path)))
    }
}
