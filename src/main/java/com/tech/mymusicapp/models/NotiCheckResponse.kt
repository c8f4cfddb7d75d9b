/*
 * Wraps a single integer notification count, the only field of this response.
 */
package com.tech.mymusicapp.models

data class NotiCheckResponse(
    val noti_count: Int
)
