package com.tech.mymusicapp.models

/**
 * messages uses the MessagesXXXXX type rather than a plain String.
 */
data class ManualPaymentSlipModel(
    val messages: MessagesXXXXX,
    val status: String
)
