/*
 * Downloads a batch of songs passed in as a JSON list, encrypts each one into app-specific
 * external storage and records it in a local offline-songs database. onHandleIntent sets up the
 * encryption and preference helpers, builds one cipher, creates the notification channel and
 * builder, then calls downloadVideo for each song in turn. downloadVideo reports the save to the
 * server asynchronously and skips songs already stored for the user. It then streams the response
 * through the cipher while refreshing a per-song progress notification, and publishes a refresh
 * event after the database insert. The notification fields are set in onHandleIntent, and every
 * helper dereferences them with !!.
 */
package com.tech.mymusicapp.utils.downloadService

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tech.mymusicapp.R
import com.tech.mymusicapp.RxBus.RxBus
import com.tech.mymusicapp.RxBus.model.RxBusEvent
import com.tech.mymusicapp.databaseSql.OfflineSong
import com.tech.mymusicapp.databaseSql.OfflineSongsDbHelper
import com.tech.mymusicapp.models.SaveOfflineSongModel
import com.tech.mymusicapp.playback.PlayerSong
import com.tech.mymusicapp.service.APIInitiate
import com.tech.mymusicapp.service.APIService
import com.tech.mymusicapp.utils.PrefUtil
import com.tech.mymusicapp.utils.encrypt.EncryptDecryptUtil
import com.tech.mymusicapp.utils.encrypt.FileUtils
import com.tech.mymusicapp.utils.encrypt.HashUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import javax.crypto.Cipher
import javax.crypto.CipherOutputStream

import kotlin.math.pow

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * IntentService runs onHandleIntent on a worker thread, one intent at a time, so the blocking
 * network and file work here stays off the main thread.
 */
class VideoDownloaderService : IntentService("VideoIntentService") {


    /**
     * Assigned at the start of each onHandleIntent, before createNotificationChannel and the
     * notification helpers use it.
     */
    private var notificationManager: NotificationManager? = null
    /**
     * One builder is shared by all songs in the batch; each helper changes it and reposts it under
     * a song id.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null

    private val CHANNEL_ID = "DownloadChannel"
    /**
     * Size in whole megabytes of the song currently downloading, rewritten on every read and shown
     * in the progress text.
     */
    private var totalFileSize = 0

    override fun onHandleIntent(intent: Intent?) {
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val context = this
        // These helpers are initialised with this context before the cipher and preferences below
        // are read.
        EncryptDecryptUtil.getInstance(context)
        PrefUtil.getSharedPreference(context)

        // A single cipher instance is passed to every song's download in the batch.
        val keyCipher: Cipher = EncryptDecryptUtil.encryptionCipher()

        // Channels exist only from Android O, and the builder's channel id must refer to a channel
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannel()

        notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)

        // The extra holds a JSON array of PlayerSong; when it is missing, the intent does nothing.
        val trackJson: String? = intent?.getStringExtra("TRACK_URL")
        trackJson?.let {
            try {
                // The TypeToken keeps the generic List<PlayerSong> type, so Gson can build typed
                // elements.
                val tracksListType = object : TypeToken<List<PlayerSong>>() {}.type
                val videoSongList: List<PlayerSong> = Gson().fromJson(trackJson, tracksListType)
                showToast("Downloading...")
                Log.i("@@videoSongList", videoSongList.toString())
                // Songs download one after another; an IOException from downloadVideo jumps to the
                // catch and skips the completion toast.
                for (videoSong in videoSongList) {
                    Log.i("@@videoSong", videoSong.title)
                    downloadVideo(videoSong, keyCipher)
                }
                showToast("Download Complete")
            } catch (e: IOException) {
                // A failed download silently ends the remaining batch
            }
        }
    }

    @Throws(IOException::class)
    private fun downloadVideo(videoSong: PlayerSong, keyCipher: Cipher) {
        // The token is read on every call and sent as a bearer header.
        val token: String? = PrefUtil.getToken()

        val trackApiEndpoint: APIService = APIInitiate.client.create(APIService::class.java)
        val saveSong: Call<SaveOfflineSongModel> = trackApiEndpoint.saveOfflineSong(
            "Bearer $token",
            videoSong.id
        )

        // enqueue returns at once and the download below continues whatever the server answers;
        // the result is only logged.
        saveSong.enqueue(object : Callback<SaveOfflineSongModel> {
            override fun onResponse(
                call: Call<SaveOfflineSongModel>,
                response: Response<SaveOfflineSongModel>
            ) {
                if (response.isSuccessful) {
                    Log.i("Success Save Offline:", response.body()!!.status)
                } else {
                    Log.i("Success Save Offline:", response.code().toString())
                }
            }

            override fun onFailure(call: Call<SaveOfflineSongModel>, t: Throwable) {
            }
        })

        // The file name is the SHA-1 of the song id, so the same song always maps to the same
        // file.
        val nameTrack: String = HashUtils.sha1(videoSong.id.toString())

        val rootDir = File(getExternalFilesDir(null), FileUtils.CHILD_FOLDER)
        Log.i("@@videodir", rootDir.toString())
        if (!rootDir.exists()) {
            rootDir.mkdirs()
        }
        val destinationFile = File(rootDir, nameTrack + FileUtils.AUDIO_EXT)
        // An existing file counts as done only if the database also lists the song for this user;
        // otherwise it is deleted and downloaded again.
        if (destinationFile.exists()) {
            if (OfflineSongsDbHelper(this).checkOfflineSong(
                    videoSong.id,
                    PrefUtil.getStringWithKey(PrefUtil.USER_ID)
                )
            )
                return
            else
                destinationFile.delete()
        }

        notificationWithSongId(videoSong)
        val fileURL = APIInitiate.ALBUM_BASE_URL + videoSong.song_link
        val mUrl = URL(fileURL)
        val connection = mUrl.openConnection() as HttpURLConnection
        connection.connect()
        // A non-200 response throws out of downloadVideo, which ends the whole batch in
        // onHandleIntent.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("server error: " + connection.responseCode + ", " + connection.responseMessage)
        }
        val input: InputStream = connection.inputStream
        var output: CipherOutputStream? = null
        try {
            // Bytes are encrypted as they are written, so the file on disk holds only cipher
            // output.
            output = CipherOutputStream(FileOutputStream(destinationFile), keyCipher)
            val buffer = ByteArray(1024 * 1024)
            var bufferLength: Int
            val fileLength: Int = connection.contentLength
            var total = 0
            val startTime = System.currentTimeMillis()
            var timeCount = 1
            while ((input.read(buffer).also { bufferLength = it }) != -1) {
                val download = Download()
                total += bufferLength
                // Example: a contentLength of 5,242,880 bytes gives totalFileSize 5; after
                // 2,097,152 bytes, current is 2.0 and progress is 40.
                totalFileSize = (fileLength / 1024.0.pow(2.0)).toInt()
                val current: Double = Math.round(total / 1024.0.pow(2.0)).toDouble()
                val currentTime = System.currentTimeMillis() - startTime
                download.totalFileSize = totalFileSize
                // This throttles updates to about one notification per elapsed second; timeCount
                // is the next second boundary to pass.
                if (currentTime > 1000 * timeCount) {

                    download.currentFileSize = current.toInt()
                    download.progress = (current * 100 / totalFileSize).toInt()
                    sendNotification(download, videoSong.id)
                    timeCount++
                }
                output.write(buffer, 0, bufferLength)
            }

            // This is reached only after read returns -1, so the whole stream has been written.
            onDownloadComplete(videoSong)
            val insertState: Long = OfflineSongsDbHelper(this).insertOfflineSong(
                PrefUtil.getStringWithKey(PrefUtil.USER_ID),
                OfflineSong(
                    videoSong.id,
                    videoSong.title,
                    videoSong.artist_name,
                    videoSong.file_type,
                    videoSong.image_lyrics,
                    videoSong.song_duration,
                    destinationFile.toString(), videoSong.song_user_status
                )
            )
            // The refresh event goes out on RxBus only when the insert result is above -1.
            if (insertState > -1) {
                RxBus.publish(RxBusEvent.OnDownloadRefresh(true))
            }
        } catch (e: IOException) {
            // IOExceptions while streaming are logged here, so unlike connection errors they do
            // not stop the remaining songs.
            Log.i("Can't save exception", e.toString())
        } finally {
            // Each cleanup step has its own try, so one failure does not skip the others; flush
            // runs before close.
            try {
                output?.flush()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                input.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                output?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                connection.disconnect()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun showToast(message: String) {
        // The toast is posted to the main looper so it is shown from the UI thread rather than
        // this worker.
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        })
    }

    private fun createNotificationChannel() {
        // The channel is created only if absent, so repeated intents reuse it.
        if (notificationManager!!.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID, "Download Progress",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "Download Progress"
            channel.enableLights(false)
            channel.enableVibration(false)
            channel.setShowBadge(false)
            notificationManager!!.createNotificationChannel(channel)
        }
    }

    private fun notificationWithSongId(song: PlayerSong) {
        notificationBuilder!!.setContentTitle("Download")
        notificationBuilder!!.setContentText("Download in progress")
        notificationBuilder!!.setSmallIcon(R.drawable.logo)
        notificationBuilder!!.priority = NotificationCompat.PRIORITY_LOW
        notificationBuilder!!.setAutoCancel(true)
        // setProgress(0, 0, false) shows no bar until the first sendNotification.
        notificationBuilder!!.setProgress(0, 0, false)

        // The song id is the notification id, so later progress and completion updates replace
        // this notification.
        notificationManager!!.notify(song.id, notificationBuilder!!.build())

    }

    private fun sendNotification(download: Download, id: Int) {
        notificationBuilder!!.setProgress(100, download.progress, false)
        notificationBuilder!!.setContentText(
            "Downloading file " + download.currentFileSize + "/" + totalFileSize + " MB"
        )
        notificationManager!!.notify(id, notificationBuilder!!.build())
    }

    private fun onDownloadComplete(song: PlayerSong) {
        notificationManager!!.cancel(1)
        notificationBuilder!!.setAutoCancel(true)
        //setting progress to 0
        notificationBuilder!!.setProgress(0, 0, false)
        notificationBuilder!!.setContentText("Downloaded Complete ${song.title}")
        // The same song id replaces the progress notification with the completion text and no bar.
        notificationManager!!.notify(song.id, notificationBuilder!!.build())
    }

    /**
     * All notifications from this app are cleared when the task is swiped away.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Cancel the persistent notifications
        notificationManager!!.cancelAll()
    }
}
