/*
 * Shows albums as cards inflated from item_album_card, each with cover art, title, artist and a
 * reformatted release date, and sends a tap straight to an album screen instead of to a callback.
 * addAlbums replaces the whole list, and RecyclerView inflates and binds cards from albumsList.
 * The click listener chooses between the audio album screen and the music-video album screen by
 * album_type. Before opening a video album it pauses any playing audio and hides the mini player
 * on the hosting MainActivity, so this adapter changes that activity's player state.
 */
package com.tech.mymusicapp.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.tech.mymusicapp.InterfaceClass.RecyclerItemClick
import com.tech.mymusicapp.MainActivity
import com.tech.mymusicapp.NavigationManager
import com.tech.mymusicapp.R
import com.tech.mymusicapp.remote_model.Album
import com.tech.mymusicapp.service.APIInitiate
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HorizontalAlbumRecyclerAdapter(context: Context) :
    RecyclerView.Adapter<HorizontalAlbumRecyclerAdapter.ViewHolder>() {
    /**
     * The click handler casts this to AppCompatActivity and MainActivity, so it must be the
     * hosting MainActivity rather than an application context.
     */
    var context: Context
    private var albumsList: MutableList<Album> = ArrayList()
    private var onRecyclerItemClicked: RecyclerItemClick? = null
    private var BUY_STATUS: String = "Buy"
    private var OWN_STATUS: String = "Own"
    private var FREE_STATUS: String = "Free"
    /**
     * A null argument leaves the list empty instead of failing, so a missing response simply
     * clears the cards.
     */
    fun addAlbums(albums: List<Album>?) {
        albumsList.clear()
        if (albums != null) {
            albumsList.addAll(albums)
        }
        notifyDataSetChanged()
    }

    fun setOnRecyclerItemClick(recyclerItemClick: RecyclerItemClick) {
        this.onRecyclerItemClicked = recyclerItemClick
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val albumName: TextView
        val mainItem: CardView
        val albumArtist: TextView
        val albumCover: ImageView
        val albumReleaseDate: TextView

        init {
            mainItem = itemView.findViewById(R.id.mainAlbumItem)
            albumName = itemView.findViewById(R.id.albumItemName)
            albumArtist = itemView.findViewById(R.id.albumItemArtist)
            albumCover = itemView.findViewById(R.id.albumCover)
            albumReleaseDate = itemView.findViewById(R.id.albumItemReleaseDate)

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_album_card,
                parent,
                false
            )
        )
    }


    override fun getItemCount(): Int {
        return albumsList.size
    }

    init {
        this.context = context
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val album = albumsList[position]
        // The cover URL is ALBUM_BASE_URL concatenated with album_cover_image; Glide loads it and
        // cross-fades it into the card.
        Glide.with(context).load(APIInitiate.ALBUM_BASE_URL + album.album_cover_image)
            .transition(DrawableTransitionOptions.withCrossFade()).into(holder.albumCover)
        holder.albumName.text = album.album_title
        holder.albumArtist.text = album.artist?.name
        // For example, "2023-04-05" is shown as "Apr 05, 2023" in an English locale, and an
        // unparseable date leaves the text empty.
        val date = formatDateFromString("yyyy-MM-dd", "MMM dd, yyyy", album.publish_date)
        holder.albumReleaseDate.text = date

        holder.mainItem.setOnClickListener {

            // Only an exact "audio" type opens the audio album screen; any other value, including
            // a different case such as "Audio", takes the video branch.
            if (album.album_type.equals("audio")) {
                NavigationManager.navigateToAlbum(context as AppCompatActivity, albumsList[position].id)
            } else {
                // Video albums: stop audio playback and hide the mini player before navigating
                if ((context as MainActivity).mPlayerAdapter != null) {
                    // The playing check comes first so forcePause runs only during playback; a
                    // null mPlayerAdapter skips the pause, but the mini player is still hidden.
                    if ((context as MainActivity).mPlayerAdapter!!.isPlaying) {
                        (context as MainActivity).mPlayerAdapter!!.forcePause()
                    }
                }
                (context as MainActivity).hideMini()
                // Navigation runs after the pause and hideMini, so the video screen opens with
                // audio already stopped and the mini player out of view.
                NavigationManager.navigateToMVAlbum(
                    context as AppCompatActivity, albumsList[position].id
                )
                // Logs the id of the tapped album under the "Click" tag.
                Log.i("Click", albumsList[position].id.toString())
            }

        }

    }

    /**
     * Parses inputDate with inputFormat and renders it with outputFormat in the default locale;
     * any ParseException returns an empty string instead of propagating.
     */
    fun formatDateFromString(
        inputFormat: String,
        outputFormat: String,
        inputDate: String
    ): String {
        var parsed: Date? = null
        var outputDate = ""

        val df_input = SimpleDateFormat(inputFormat, Locale.getDefault())
        val df_output = SimpleDateFormat(outputFormat, Locale.getDefault())

        try {

            parsed = df_input.parse(inputDate)
            outputDate = df_output.format(parsed)

        } catch (e: ParseException) {
            outputDate = ""
        }

        return outputDate
    }
}
