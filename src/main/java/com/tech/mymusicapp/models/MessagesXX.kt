/*
 * Holds the same two lists as MessagesX, yet instances of the two classes never compare equal.
 */
package com.tech.mymusicapp.models

data class MessagesXX(
    val mobile_no: List<String>,
    val otp_code: List<String>
)
