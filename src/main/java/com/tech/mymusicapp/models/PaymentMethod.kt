/*
 * Describes one payment option and implements Serializable; only phone_no and account_no may be
 * null.
 */
package com.tech.mymusicapp.models

import java.io.Serializable

data class PaymentMethod(
    val created_at: Any,
    val description: String,
    val id: Int,
    val logo: String,
    val name: String,
    val sub_title: String,
    val phone_no: String?,
    val account_no: String?,
    val updated_at: Any,
    val method: String,
    val option_code: String
): Serializable
