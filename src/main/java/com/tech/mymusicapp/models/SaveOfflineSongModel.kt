/*
 * Carries only a status string, with no message or data alongside it.
 */
package com.tech.mymusicapp.models

data class SaveOfflineSongModel(
    val status: String
)
