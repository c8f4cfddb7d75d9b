/*
 * Holds a status string alongside an Android value; both fields are non-null.
 */
package com.tech.mymusicapp.models

data class VersionCheckModel(
    val android: Android,
    val status: String
)
