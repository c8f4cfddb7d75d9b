/*
 * Binds a list of Song items into rows that show a rounded cover image, a title and an artist
 * name. A tap on a row opens KaraokeDetailActivity when the song's file type is exactly "mp3" and
 * KaraokeVideoActivity otherwise, passing the base URL and the Song under the same keys the player
 * screen reads. Binding the last row notifies the bottom-reached listener, so a caller can load
 * more and push the larger list back through setDataList. setOnBottomReachListener must be called
 * before any last row is bound.
 */
package com.tech.mymusicapp.activity.karaOke

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import com.tech.mymusicapp.InterfaceClass.OnBottomReachedListener
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.Song

class KaraokeAdapter(val context: Context):RecyclerView.Adapter<KaraokeAdapter.KaraokeViewHolder>() {

    /**
     * Unset until setOnBottomReachListener runs; binding the last row before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onBottomReachedListener: OnBottomReachedListener
    /**
     * setDataList stores the caller's list reference itself, so later changes the caller makes to
     * that list show up here.
     */
    var karaokeList: MutableList<Song> = ArrayList()
    var BASE_URL = ""



    class KaraokeViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val karaokeImg: ShapeableImageView = itemView.findViewById(R.id.img_karaoke_one)
        val txtKaraokeName: TextView = itemView.findViewById(R.id.txtKaraokeName)
        val karaokeLayout:LinearLayout = itemView.findViewById(R.id.karaokeLayout)
        val txtKaraokeArtistName: TextView = itemView.findViewById(R.id.txtKaraokeArtistName)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KaraokeViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.karaoke_view1, parent, false)
        return KaraokeViewHolder(root)
    }

    override fun onBindViewHolder(holder: KaraokeViewHolder, position: Int) {
        // The image URL is BASE_URL concatenated with the song's relative image_lyrics path.
        Glide.with(context).load(BASE_URL+karaokeList[position].image_lyrics).into(holder.karaokeImg)
        holder.txtKaraokeName.text = karaokeList[position].title
        holder.txtKaraokeArtistName.text = karaokeList[position].artist_name
        // Only the top-left corner is rounded, with a radius taken from the fab_margin dimension.
        val corner = context.resources.getDimension(R.dimen.fab_margin)
        holder.karaokeImg.shapeAppearanceModel = holder.karaokeImg.shapeAppearanceModel
             .toBuilder()
             .setTopLeftCorner(CornerFamily.ROUNDED, corner)
             .build()

        holder.karaokeLayout.setOnClickListener {
            val song = karaokeList[position]
            // Only an exact "mp3" opens the detail screen; any other value, null included, opens
            // the video screen.
            if (song.file_type == "mp3") {
                val intent = Intent(context, KaraokeDetailActivity::class.java)
                // The base_url and karaokeList keys match what the target screens read with
                // getStringExtra and extras.get.
                intent.putExtra("base_url", BASE_URL)
                intent.putExtra("karaokeList", song)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }else{
                val intent = Intent(context, KaraokeVideoActivity::class.java)
                intent.putExtra("base_url", BASE_URL)
                intent.putExtra("karaokeList", song)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        }
        // Check if this is the last item in the RecyclerView
        if (position == karaokeList.size - 1) {
            // Runs on every bind of the last row, so scrolling back to it fires again; with 20
            // songs it fires for position 19.
            onBottomReachedListener.onBottomReached(position)
        }
    }

    override fun getItemCount(): Int {
        return karaokeList.size
    }

    fun setOnBottomReachListener(onBottomReachedListener: OnBottomReachedListener){
        this.onBottomReachedListener = onBottomReachedListener
    }

    /**
     * Replaces both the list and the URL prefix, then redraws every row because
     * notifyDataSetChanged reports no finer change.
     */
    fun setDataList(karaokeList: MutableList<Song>,base_url: String){
        this.karaokeList = karaokeList
        this.BASE_URL = base_url
        this.notifyDataSetChanged()
    }


}
