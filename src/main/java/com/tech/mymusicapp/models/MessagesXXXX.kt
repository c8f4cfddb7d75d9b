package com.tech.mymusicapp.models

/**
 * Identical fields to MessagesXXX, yet equality between the two classes is always false.
 */
data class MessagesXXXX(
    val confirm_password: List<String>,
    val mobile_no: List<String>,
    val new_password: List<String>,
    val otp_code: List<String>
)
