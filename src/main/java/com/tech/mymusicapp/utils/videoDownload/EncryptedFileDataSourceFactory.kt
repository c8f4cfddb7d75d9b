package com.tech.mymusicapp.utils.videoDownload

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.math.BigInteger
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min

/**
 * Gives the player data sources that read the AES/CTR files of the offline MVs, decrypting as they
 * read.
 */
class EncryptedFileDataSourceFactory(
    private val cipher: Cipher?,
    private val secretKeySpec: SecretKeySpec?,
    private val ivParameterSpec: IvParameterSpec?,
    private val bandwidthMeter: BandwidthMeter
) : DataSource.Factory {

    override fun createDataSource(): DataSource {
        val dataSource = EncryptedFileDataSource(cipher, secretKeySpec, ivParameterSpec)
        bandwidthMeter.transferListener?.let { dataSource.addTransferListener(it) }
        return dataSource
    }
}

class EncryptedFileDataSource(
    private val cipher: Cipher?,
    private val secretKeySpec: SecretKeySpec?,
    private val ivParameterSpec: IvParameterSpec?
) : BaseDataSource(false) {

    private var uri: Uri? = null
    private var input: InputStream? = null
    private var bytesRemaining = 0L
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        uri = dataSpec.uri
        val file = File(dataSpec.uri.path!!)
        // Each source has its own cipher of the given kind, as the player's loaders read on
        // threads of their own. CTR lets reading start at any byte: the counter is set to the
        // block that holds it, and the bytes of that block before it go through the cipher unused.
        val blockCipher = Cipher.getInstance(cipher!!.algorithm)
        val block = BigInteger(1, ivParameterSpec!!.iv).add(BigInteger.valueOf(dataSpec.position / 16))
            .toByteArray().takeLast(16).toByteArray()
        blockCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, IvParameterSpec(ByteArray(16 - block.size) + block))
        blockCipher.update(ByteArray((dataSpec.position % 16).toInt()))
        val fileInput = FileInputStream(file)
        fileInput.skip(dataSpec.position)
        input = CipherInputStream(fileInput, blockCipher)
        bytesRemaining =
            if (dataSpec.length == C.LENGTH_UNSET.toLong()) file.length() - dataSpec.position else dataSpec.length
        opened = true
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        if (readLength == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        val read = input!!.read(buffer, offset, min(bytesRemaining, readLength.toLong()).toInt())
        if (read == -1) return C.RESULT_END_OF_INPUT
        bytesRemaining -= read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        uri = null
        try {
            input?.close()
        } finally {
            input = null
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }
}
