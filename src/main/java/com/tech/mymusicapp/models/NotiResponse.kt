/*
 * Wraps a mutable list of Noti records that callers can edit in place.
 */
package com.tech.mymusicapp.models

data class NotiResponse(
    val noti_list: MutableList<Noti>
)
