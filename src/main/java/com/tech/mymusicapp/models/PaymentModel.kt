/*
 * Pairs an id and an integer image value with title and subtitle text.
 */
package com.tech.mymusicapp.models

data class PaymentModel(
    val id: Int,
    val img: Int,
    val title: String,
    val subTitle: String
)
