/*
 * Groups four string lists into one record that is compared by value, list by list.
 */
package com.tech.mymusicapp.models

data class ManualPaymentSlipMessage(
    val album_id: List<String>,
    val amount: List<String>,
    val payment_method_id: List<String>,
    val payment_screenshot: List<String>
)
