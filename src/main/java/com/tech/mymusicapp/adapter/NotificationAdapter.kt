/*
 * Lists notifications, one row per Noti, showing its title and description in notification_item.
 * addNotiList replaces the entries on screen with a response's noti_list and redraws every row.
 */
package com.tech.mymusicapp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.Noti
import com.tech.mymusicapp.models.NotiResponse

class NotificationAdapter(applicationContext: Context) :
    RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {
    private var notiList: MutableList<Noti> = ArrayList<Noti>()

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val notiTitle: TextView = view.findViewById(R.id.notiTitle)
        val notiDes: TextView = view.findViewById(R.id.notiDes)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.notification_item, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return notiList.size
    }

    /**
     * Reads each row by position straight from notiList, so rows reflect the last list passed to
     * addNotiList.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.notiTitle.text = notiList[position].title
        holder.notiDes.text = notiList[position].description
    }

    /**
     * Clears before adding, so later responses replace the earlier entries rather than add to
     * them.
     */
    fun addNotiList(notiResponse: NotiResponse) {
        notiList.clear()
        notiList.addAll(notiResponse.noti_list)
        notifyDataSetChanged()
    }

}
