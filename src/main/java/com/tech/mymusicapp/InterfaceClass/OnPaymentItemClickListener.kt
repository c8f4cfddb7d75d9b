/*
 * Declares the callback invoked with the position of a tapped payment item.
 */
package com.tech.mymusicapp.InterfaceClass

interface OnPaymentItemClickListener {
    fun OnPaymentItemClick(position : Int)
}
