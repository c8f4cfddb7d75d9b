package com.tech.mymusicapp.models

/**
 * messages uses the ManualPaymentSlipMessage type rather than a plain String.
 */
data class ManualPaymentSlipModel(
    val messages: ManualPaymentSlipMessage,
    val status: String
)
