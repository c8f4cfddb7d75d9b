// Stands for ExoPlayer 2.11's ExtractorMediaSource, which the served 2.14.2 no longer has: a
// MediaSource handing every call on to 2.14.2's ProgressiveMediaSource for the same uri.
package com.google.android.exoplayer2.source

import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.extractor.ExtractorsFactory
import com.google.android.exoplayer2.upstream.DataSource

class ExtractorMediaSource(
    uri: Uri,
    dataSourceFactory: DataSource.Factory,
    extractorsFactory: ExtractorsFactory,
    eventHandler: Handler?,
    eventListener: Any?
) : MediaSource by ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
    .createMediaSource(MediaItem.fromUri(uri))
