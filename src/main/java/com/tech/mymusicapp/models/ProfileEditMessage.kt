/*
 * Holds a read-only list of strings under the avator property.
 */
package com.tech.mymusicapp.models

data class ProfileEditMessage(
    val avator: List<String>
)
