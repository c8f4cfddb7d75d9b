/*
 * Holds one list of strings for each of three profile fields: dob, gender and nick_name.
 */
package com.tech.mymusicapp.models

data class ProfileUpdateMessage(
    val dob: List<String>,
    val gender: List<String>,
    val nick_name: List<String>
)
