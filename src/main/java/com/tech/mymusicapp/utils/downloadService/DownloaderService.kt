package com.tech.mymusicapp.utils.downloadService

/**
 * Songs download the same way as MVs: one JSON list of PlayerSong under "TRACK_URL", each file
 * stored encrypted and recorded for the user, so the audio downloads are VideoDownloaderService's.
 */
typealias DownloaderService = VideoDownloaderService
