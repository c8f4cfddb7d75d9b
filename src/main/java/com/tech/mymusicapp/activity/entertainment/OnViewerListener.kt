/*
 * Callback taking a video id and a TextView passed with it.
 */
package com.tech.mymusicapp.activity.entertainment

import android.widget.TextView

interface OnViewerListener {
    fun onViewerListener(videoId: Int,tvViewer:TextView)


}
