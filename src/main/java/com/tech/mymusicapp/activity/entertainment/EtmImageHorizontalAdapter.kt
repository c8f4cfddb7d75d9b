/*
 * Shows a horizontal list of images, each loaded by Glide from baseUrl joined to the item's
 * image_name. setDataList stores both values and redraws the list.
 */
package com.tech.mymusicapp.activity.entertainment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.EntertainmentImage

class EtmImageHorizontalAdapter(val context: Context) :
    RecyclerView.Adapter<EtmImageHorizontalAdapter.EtmImageHolder>() {
    /**
     * Both fields are lateinit, so setDataList must run before the RecyclerView asks for a count
     * or binds a row; otherwise access throws.
     */
    lateinit var imageList: List<EntertainmentImage>
    lateinit var baseUrl: String
    fun setDataList(imageList: List<EntertainmentImage>, baseUrl: String) {
        this.imageList = imageList
        this.baseUrl = baseUrl
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EtmImageHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_entertainment_image, parent, false)
        return EtmImageHolder(view)
    }

    override fun getItemCount(): Int {
        return imageList.size
    }

    override fun onBindViewHolder(holder: EtmImageHolder, position: Int) {
        // The name is appended to baseUrl without a separator, and Glide ties the request to the
        // adapter's context.
        Glide.with(context)
            .load(baseUrl + imageList[position].image_name)
            .into(holder.ivEtm)
    }

    class EtmImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivEtm: ImageView = itemView.findViewById(R.id.ivImage)

    }
}
