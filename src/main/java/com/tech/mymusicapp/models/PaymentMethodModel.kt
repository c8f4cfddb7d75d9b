/*
 * Wraps a read-only list of PaymentMethod entries under payment_method.
 */
package com.tech.mymusicapp.models

data class PaymentMethodModel(
    val payment_method: List<PaymentMethod>
)
