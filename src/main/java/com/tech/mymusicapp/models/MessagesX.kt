/*
 * Pairs the mobile_no and otp_code string lists, and equality compares both lists element by
 * element.
 */
package com.tech.mymusicapp.models

data class MessagesX(
    val mobile_no: List<String>,
    val otp_code: List<String>
)
