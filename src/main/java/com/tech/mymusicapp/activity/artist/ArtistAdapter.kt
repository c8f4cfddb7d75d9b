/*
 * Shows artists in a RecyclerView, each row with a Glide-loaded cover, a name, an album count and
 * a follow button. The host supplies data through setDataList, which stores the image base URL and
 * redraws every row. Both listeners must be registered before any row is bound, because binding
 * calls them. Binding the final row reports the bottom to the paging listener. Follow taps pass
 * the artist id and the button itself to the follow listener, and row taps open the artist detail
 * screen through NavigationManager.
 */
package com.tech.mymusicapp.activity.artist

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.tech.mymusicapp.InterfaceClass.ArtistFollowButtonClickListener
import com.tech.mymusicapp.InterfaceClass.OnBottomReachedListener
import com.tech.mymusicapp.NavigationManager
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.Artist

class ArtistAdapter(var context: Context) :
    RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder>() {
    var artistList: List<Artist> = ArrayList<Artist>()
    lateinit var onBottomReachedListener: OnBottomReachedListener
    /**
     * This prefix is joined with each artist's avator path to form the cover image URL.
     */
    var BASE_URL: String? = null
    /**
     * The whole list is replaced, not appended to, so a caller that loads more pages must pass the
     * earlier items too or they disappear.
     */
    fun setDataList(artistList: List<Artist>, baseUrl: String) {
        BASE_URL = baseUrl
        this.artistList = artistList
        notifyDataSetChanged()
    }



    lateinit var onFollowButtonClickListener : ArtistFollowButtonClickListener

    /**
     * Each row view is looked up once, when the holder is created, so later binds reuse it.
     */
    class ArtistViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val artistImage = itemView.findViewById<ImageView>(R.id.artistCover)
        val artistName = itemView.findViewById<TextView>(R.id.artistItemName)
        val artistAlbumCount = itemView.findViewById<TextView>(R.id.artistItemCount)
        val btnartistFollow = itemView.findViewById<Button>(R.id.btnArtistFollow)
        val artistMainLayout= itemView.findViewById<ConstraintLayout>(R.id.artistHolderLayout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArtistViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_artist, parent, false)
        return ArtistViewHolder(view)
    }

    override fun getItemCount(): Int {
        return artistList.size
    }

    override fun onBindViewHolder(holder: ArtistViewHolder, position: Int) {
        // Binding the last item signals that more data can be loaded
        if (position == artistList.size - 1) {
            onBottomReachedListener.onBottomReached(position)
        }
        Glide.with(context)
            .load(BASE_URL + artistList[position].avator)
            .into(holder.artistImage)

        holder.artistName.text=artistList[position].name

        // Exactly one album gives "1 Album"; any other count, such as 0 or 5, uses the plural, as
        // in "5 Albums".
        if(artistList[position].total_albums==1){
            holder.artistAlbumCount.text=artistList[position].total_albums.toString()+" Album"
        }else{
            holder.artistAlbumCount.text=artistList[position].total_albums.toString()+" Albums"
        }

        holder.btnartistFollow.text=artistList[position].follow_status

        // The lambda captures this bind's position, and a later rebind replaces the listener.
        holder.btnartistFollow.setOnClickListener {
            onFollowButtonClickListener.FollowButtonClick(artistList[position].id,holder.btnartistFollow)
        }

        holder.artistMainLayout.setOnClickListener {
            // This throws ClassCastException unless the adapter was built with an
            // AppCompatActivity context.
            NavigationManager.navigateToArtistDetail(context as AppCompatActivity,artistList[position].id)
        }

    }

    fun setOnBottomReachListener(onBottomReachedListener: OnBottomReachedListener?) {
        // A null argument fails here with NullPointerException rather than later, when a row
        // binds.
        this.onBottomReachedListener = onBottomReachedListener!!
    }

    fun setOnFollowButtonListener(onFollowListener: ArtistFollowButtonClickListener?){
        this.onFollowButtonClickListener = onFollowListener!!
    }

}
