/*
 * Builds confirmation dialogs that start a download service for a list of songs when the user
 * confirms. The audio variant starts DownloaderService and the MV album variant starts
 * VideoDownloaderService. Both pass the whole list as one Gson JSON string under the "TRACK_URL"
 * extra. Both also stretch the dialog's buttons to equal width after the dialog is shown.
 */
package com.tech.mymusicapp.utils

import android.content.Context
import android.content.Intent
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog

import com.google.gson.Gson
import com.tech.mymusicapp.R
import com.tech.mymusicapp.playback.PlayerSong
import com.tech.mymusicapp.utils.downloadService.DownloaderService
import com.tech.mymusicapp.utils.downloadService.VideoDownloaderService

class DownloadAlertDialog {

    companion object {

        /**
         * Both button labels must be non-null because they are dereferenced with !!, while an
         * empty label leaves that button off the dialog.
         */
        fun createForAudio(context: Context, playersongList: MutableList<PlayerSong>, title: String?, message: String?, positiveButtonMessage: String?, neutralButtonMessage: String?) {
                val builder = AlertDialog.Builder(context,R.style.CustomDialog)
                builder.setTitle(title)
                builder.setMessage(message)
                if(positiveButtonMessage!!.isNotEmpty()) {
                    // When NetworkConnection reports no connection, the tap starts nothing and the
                    // dialog simply closes.
                    builder.setPositiveButton(positiveButtonMessage) { di, i ->
                        if(NetworkConnection.isOnline(context)){

                            val intent = Intent(context, DownloaderService::class.java)
                            // The service receives the entire song list serialized as JSON in the
                            // "TRACK_URL" extra, not a single URL, so it must deserialize the same
                            // PlayerSong shape.
                            intent.putExtra("TRACK_URL", Gson().toJson(playersongList))
                            context.startService(intent)
                        }
                    }
                }
                if(neutralButtonMessage!!.isNotEmpty()) {
                    // The empty handler means the neutral button only closes the dialog.
                    builder.setNeutralButton(neutralButtonMessage) { di, i ->

                    }
                }

                val alert = builder.create()
                alert.show()
                // Buttons are read only after show(), because the dialog builds its views at that
                // point.
                val positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                val neutralButton = alert.getButton(AlertDialog.BUTTON_NEUTRAL)
                // One params object with weight 10 is given to both buttons, so inside the button
                // bar's LinearLayout they split the width evenly.
                val layoutParams = positiveButton.layoutParams as LinearLayout.LayoutParams
                layoutParams.weight = 10f
                positiveButton.layoutParams = layoutParams
                neutralButton.layoutParams = layoutParams

        }

        /**
         * Mirrors createForAudio step for step, except that the confirm action starts
         * VideoDownloaderService.
         */
        fun createForMvAlbum(context: Context, playersongList: MutableList<PlayerSong>, title: String?, message: String?, positiveButtonMessage: String?, neutralButtonMessage: String?) {
                val builder = AlertDialog.Builder(context,R.style.CustomDialog)
                builder.setTitle(title)
                builder.setMessage(message)
                if(positiveButtonMessage!!.isNotEmpty()) {
                    builder.setPositiveButton(positiveButtonMessage) { di, i ->
                        if(NetworkConnection.isOnline(context)){
                            // As in the audio variant, nothing is started while offline, and the
                            // list goes to the video service as JSON under "TRACK_URL".
                            val intent = Intent(context, VideoDownloaderService::class.java)
                            intent.putExtra("TRACK_URL", Gson().toJson(playersongList))
                            context.startService(intent)
                        }
                    }
                }
                if(neutralButtonMessage!!.isNotEmpty()) {
                    builder.setNeutralButton(neutralButtonMessage) { di, i ->

                    }
                }

                val alert = builder.create()
                alert.show()
                val positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                val neutralButton = alert.getButton(AlertDialog.BUTTON_NEUTRAL)
                val layoutParams = positiveButton.layoutParams as LinearLayout.LayoutParams
                layoutParams.weight = 10f
                positiveButton.layoutParams = layoutParams
                neutralButton.layoutParams = layoutParams

        }

    }

}
