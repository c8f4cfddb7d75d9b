/*
 * Wraps one list of strings, mobile_no; equality and hashCode come from that list alone.
 */
package com.tech.mymusicapp.models

data class Messages(
    val mobile_no: List<String>
)
