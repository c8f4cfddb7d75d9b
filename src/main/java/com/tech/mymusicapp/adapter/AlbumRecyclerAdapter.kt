/*
 * Shows a vertical list of albums as cards, each with cover art, title, artist, a reformatted
 * release date and a colour-tinted purchase-status badge. A caller passes the whole list through
 * addAlbums, which replaces the adapter's copy and redraws every row. RecyclerView then calls
 * onCreateViewHolder to inflate item_albums and onBindViewHolder to fill each card from
 * albumsList. A tap on a card is forwarded, with its row position, to the listener registered
 * through setOnRecyclerItemClick.
 */
package com.tech.mymusicapp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.tech.mymusicapp.InterfaceClass.RecyclerItemClick
import com.tech.mymusicapp.R
import com.tech.mymusicapp.remote_model.Album
import com.tech.mymusicapp.service.APIInitiate
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AlbumRecyclerAdapter(context: Context) :
    RecyclerView.Adapter<AlbumRecyclerAdapter.ViewHolder>() {
    /**
     * Used by Glide and ContextCompat while binding, so it must stay valid for as long as rows are
     * being bound.
     */
    var context: Context
    private var albumsList: MutableList<Album> = ArrayList()
    private var onRecyclerItemClicked: RecyclerItemClick? = null
    /**
     * The status strings are compared against album_status by exact, case-sensitive equality to
     * pick the badge colour.
     */
    private var BUY_STATUS: String = "Buy"
    private var OWN_STATUS: String = "Own"
    private var FREE_STATUS: String = "Free"
    private var PendingAlbum: String = "Pending"
    /**
     * Replaces rather than appends: the old rows are cleared first, and notifyDataSetChanged
     * redraws all rows because no finer change information is kept.
     */
    fun addAlbums(albums: List<Album>) {
        albumsList.clear()
        albumsList.addAll(albums)
        notifyDataSetChanged()
    }

    fun setOnRecyclerItemClick(recyclerItemClick: RecyclerItemClick) {
        this.onRecyclerItemClicked = recyclerItemClick
    }

    /**
     * Finds the card's child views once, when the holder is created, so binding a recycled card
     * does not search the view tree again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val albumName: TextView
        val mainItem: CardView
        val albumArtist: TextView
        val albumCover: ImageView
        val albumReleaseDate: TextView
        val albumStatus: TextView

        init {
            mainItem = itemView.findViewById(R.id.mainAlbumItem)
            albumName = itemView.findViewById(R.id.albumItemName)
            albumArtist = itemView.findViewById(R.id.albumItemArtist)
            albumCover = itemView.findViewById(R.id.albumCover)
            albumReleaseDate = itemView.findViewById(R.id.albumItemReleaseDate)
            albumStatus = itemView.findViewById(R.id.albumStatus)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_albums,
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

        // The cover URL is ALBUM_BASE_URL followed directly by album_cover_image, with no
        // separator added here; Glide cross-fades the image into the card.
        Glide.with(context).load(APIInitiate.ALBUM_BASE_URL + album.album_cover_image)
            .transition(DrawableTransitionOptions.withCrossFade()).into(holder.albumCover)

        holder.albumName.text = album.album_title
        holder.albumArtist.text = album.artist?.name
        // For example, a publish_date of "2023-04-05" becomes "Apr 05, 2023" in an English locale,
        // and a date that fails to parse shows as empty text.
        val date = formatDateFromString("yyyy-MM-dd", "MMM dd, yyyy", album.publish_date)
        holder.albumReleaseDate.text = date
        holder.albumStatus.text = album.album_status

        // Tint the status badge according to the album's purchase state
        var statusColor = R.color.colorAccent
        // There is no else branch, so a status matching none of the four strings keeps the default
        // colorAccent, the same tint as "Buy".
        when (album.album_status) {
            BUY_STATUS -> {
                statusColor = R.color.colorAccent
            }
            FREE_STATUS -> {
                statusColor = R.color.break_line
            }
            OWN_STATUS -> {
                statusColor = R.color.green
            }

            PendingAlbum -> {

                statusColor = R.color.com_facebook_button_background_color
            }
        }

        holder.albumStatus.backgroundTintList =
            ContextCompat.getColorStateList(context, statusColor)

        // The listener is dereferenced with !!, so setOnRecyclerItemClick must be called before
        // any card can be tapped.
        holder.mainItem.setOnClickListener {
            onRecyclerItemClicked!!.onItemClick(holder.mainItem, position)
        }
    }

    /**
     * Parses inputDate with inputFormat and renders it again with outputFormat, both in the
     * device's default locale, so month names follow the device language; a ParseException yields
     * an empty string instead of propagating.
     */
    fun formatDateFromString(inputFormat: String, outputFormat: String, inputDate: String): String {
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
