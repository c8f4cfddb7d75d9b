/*
 * Shows payment methods in a RecyclerView, one row each with a Glide-loaded logo, a name and a
 * subtitle. The caller must call setDataList and setOnPaymentItemClick before the list is laid out
 * or tapped. Both the list and the listener are lateinit, so getItemCount or a row click made
 * before the matching setter throws UninitializedPropertyAccessException. A tapped row passes only
 * its adapter position to the listener.
 */
package com.tech.mymusicapp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.tech.mymusicapp.InterfaceClass.OnPaymentItemClickListener
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.PaymentMethod
import com.tech.mymusicapp.service.APIInitiate

class PaymentItemAdapter(val context: Context) :
    RecyclerView.Adapter<PaymentItemAdapter.ViewHolder>() {
    var price:String=""
    var album_id:Int=0;
    lateinit var paymentList: List<PaymentMethod>
    lateinit var paymentItemClickListener: OnPaymentItemClickListener

    /**
     * Only stores the three values. Rows already on screen refresh only when a notify call
     * follows.
     */
    fun setDataList(price:String, album_id:Int, paymentList: List<PaymentMethod>){

        this.price=price
        this.album_id=album_id
        this.paymentList = paymentList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.payment_item_layout, parent, false)
        return ViewHolder(view)
    }

    /**
     * Throws if setDataList has not run yet, because paymentList is lateinit.
     */
    override fun getItemCount(): Int {
        return paymentList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The logo field is resolved against the API base, so it is expected to be a relative path.
        Glide.with(context).load(APIInitiate.client.baseUrl().resolve(paymentList.get(position).logo).toString()).transition(DrawableTransitionOptions.withCrossFade()).into(holder.img)
        holder.txtTitle.text=paymentList.get(position).name
        holder.subTitle.text=paymentList.get(position).sub_title

        // The listener receives the position captured when this row was bound.
        holder.layout.setOnClickListener {
            paymentItemClickListener.OnPaymentItemClick(position)

        }



    }

    /**
     * Each cast needs the id to exist in payment_item_layout with that view type, otherwise
     * creating the holder fails with an exception.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout: ConstraintLayout = itemView.findViewById(R.id.item1) as ConstraintLayout
        val img = itemView.findViewById(R.id.img_payment) as ImageView
        val txtTitle = itemView.findViewById(R.id.title) as TextView
        val subTitle = itemView.findViewById(R.id.payment_sub_title) as TextView

    }

    fun setOnPaymentItemClick(onPaymentItemClickListener: OnPaymentItemClickListener) {
        this.paymentItemClickListener = onPaymentItemClickListener
    }


}
