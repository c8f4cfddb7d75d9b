/*
 * Groups a forceupdate flag, an Int versionCode and three non-null strings.
 */
package com.tech.mymusicapp.models

data class Android(
    val forceupdate: Boolean,
    val link: String,
    val message: String,
    val title: String,
    val versionCode: Int
)
