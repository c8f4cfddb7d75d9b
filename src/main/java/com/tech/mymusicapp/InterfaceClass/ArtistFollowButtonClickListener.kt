/*
 * Declares the callback raised with a list position and the tapped follow button.
 */
package com.tech.mymusicapp.InterfaceClass

import android.widget.Button

interface ArtistFollowButtonClickListener {
    fun FollowButtonClick(position: Int, btnartistFollow: Button)
}
