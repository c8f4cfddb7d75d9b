/*
 * Holds one RecyclerView row with a single image, loaded by Glide from the given base URL plus the
 * song's image_lyrics path.
 */
package com.tech.mymusicapp.activity.karaOke

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.Song

class ViewHolderOne(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val karaokeImg: ImageView = itemView.findViewById(R.id.img_karaoke_one)
    lateinit var response: Song
    var base_url:String=""
    /**
     * Keeps the song and base URL on the holder, then starts the image load for this row.
     */
    fun bind(song: Song, base_url:String) {
        this.response = song
        this.base_url=base_url
        Glide.with(itemView.context).load("$base_url${song.image_lyrics}").into(karaokeImg)
    }
}
