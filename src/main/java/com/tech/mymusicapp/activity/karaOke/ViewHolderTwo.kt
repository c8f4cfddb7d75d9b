/*
 * Holds a RecyclerView row with three image views, each filled by Glide with the same artist
 * avatar from a fixed host prefix.
 */
package com.tech.mymusicapp.activity.karaOke

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.Artist

class ViewHolderTwo(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val karaokeImgOne: ImageView =
        itemView.findViewById(R.id.img_karaoke_img1)
    val karaokeImgTwo: ImageView =
        itemView.findViewById(R.id.img_karaoke_img2)
    val karaokeImgThree: ImageView =
        itemView.findViewById(R.id.img_karaoke_img3)
    lateinit var response: Artist
    /**
     * Stores the artist, then issues three separate Glide loads of one URL built from avator, one
     * per image view.
     */
    fun bind(artist: Artist) {
        this.response = artist
        Glide.with(itemView.context).load("https://media-storage.example/${artist.avator}")
            .into(karaokeImgOne)
        Glide.with(itemView.context).load("https://media-storage.example/${artist.avator}")
            .into(karaokeImgTwo)
        Glide.with(itemView.context).load("https://media-storage.example/${artist.avator}")
            .into(karaokeImgThree)
    }
}
