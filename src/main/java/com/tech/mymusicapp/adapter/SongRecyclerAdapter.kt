/*
 * Lists songs with title, artist and a Glide-loaded image, and highlights the row that is
 * currently playing. addSongs replaces the whole list and redraws it. updateSongPosition records
 * the playing row and song id, then rebinds both the old and the new row so only one stays
 * highlighted. At bind time a row gets the playing color only when both its position and its song
 * id match, so a stale position now holding another song stays plain. Row taps go to an optional
 * RecyclerItemClick listener.
 */
package com.tech.mymusicapp.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.tech.mymusicapp.InterfaceClass.RecyclerItemClick
import com.tech.mymusicapp.R
import com.tech.mymusicapp.remote_model.Song
import com.tech.mymusicapp.service.APIInitiate

class SongRecyclerAdapter(val context : Context) : RecyclerView.Adapter<SongRecyclerAdapter.ViewHolder>()  {
    private var songsList = mutableListOf<Song>()

    /**
     * Nullable, so taps made before setOnRecyclerItemClick are ignored through the safe call.
     */
    private var onRecyclerItemClicked : RecyclerItemClick? = null

    private var playingSongId: Int? = null
    private var selectedPosition: Int? = null

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder{
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.song_item, viewGroup, false)

        return ViewHolder(view)
    }


    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        val track = songsList[position]
        viewHolder.bind(track, position)



        // Builds the URL by plain string concatenation of ALBUM_BASE_URL and image_lyrics.
        Glide.with(context).load(APIInitiate.ALBUM_BASE_URL + track.image_lyrics).into(viewHolder.mv_btn_Download)

        viewHolder.mainItem.setOnClickListener{
            Log.i("@@adapter", track.title)
            onRecyclerItemClicked?.onItemClick(viewHolder.mainItem,position)
        }
        // Holders are recycled, so every bind resets the background first; otherwise a reused row
        // would keep the playing color.
        viewHolder.mainItem.setBackgroundResource(R.drawable.custom_ripple)
        // highlight the row of the song that is currently playing
        if(selectedPosition != null){
            if(selectedPosition==position && playingSongId != null && playingSongId ==track.id){
                viewHolder.mainItem.setBackgroundResource(R.color.playing)
            }
        }
    }


    override fun getItemCount(): Int{
        return songsList.size
    }

    /**
     * The list is cleared before the !! check, so a null argument leaves the adapter empty and
     * then throws NullPointerException.
     */
    fun addSongs(deviceSongs: List<Song>?){
        this.songsList.clear()
        songsList.addAll(deviceSongs!!)
        notifyDataSetChanged()
    }

    fun setOnRecyclerItemClick(recyclerItemClick: RecyclerItemClick){
        onRecyclerItemClicked = recyclerItemClick

    }

    /**
     * Example: row 3 is highlighted and updateSongPosition(7, 42) is called. Row 3 is rebound and
     * reset to the ripple, then row 7 is rebound and colored if its song id is 42.
     */
    fun updateSongPosition(position:Int,id:Int){
        if(selectedPosition != null){
            notifyItemChanged(selectedPosition!!)
        }

        selectedPosition = position
        playingSongId = id
        notifyItemChanged(selectedPosition!!)

    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.textViewSongTitle)
        private val artist: TextView = itemView.findViewById(R.id.textViewArtistName)
        val mainItem: ConstraintLayout = itemView.findViewById(R.id.mainConstraint)
        private var position: Int? = null
        val mv_btn_Download:ImageButton=itemView.findViewById(R.id.mv_btn_Download)


        fun bind(song: Song, pos: Int) {
            title.text = song.title
            artist.text = song.artist_name
            position = pos
        }

    }
}
