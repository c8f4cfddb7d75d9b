package com.tech.mymusicapp.utils.downloadService

/**
 * One progress report of a running download, sizes in MB and progress in percent.
 */
class Download {
    var totalFileSize = 0
    var currentFileSize = 0
    var progress = 0
}
