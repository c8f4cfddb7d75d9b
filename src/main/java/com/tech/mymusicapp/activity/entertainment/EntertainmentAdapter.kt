/*
 * Binds entertainment posts into RecyclerView rows, each showing a title, HTML content, a
 * reformatted date, a like counter, and either a horizontal image carousel or an inline video
 * player. setDataList supplies the items and the base URL that image and video file names are
 * appended to. The three listener setters must run before any row is bound, because binding and
 * clicks read those lateinit fields. Binding the last row reports the bottom to the paging
 * listener. Like and play taps go back to the host through the listeners, and a play tap also
 * opens EntertainmentVideoActivity with the video URL, title and content as extras.
 */
package com.tech.mymusicapp.activity.entertainment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.tech.mymusicapp.InterfaceClass.OnBottomReachedListener
import com.tech.mymusicapp.R
import com.tech.mymusicapp.models.Entertainment
import com.tech.mymusicapp.models.EntertainmentImage
import com.tech.mymusicapp.utils.LinePagerIndicatorDecoration
import com.tech.mymusicapp.utils.Utils

import java.util.ArrayList

/**
 * Every bind resolves colors with context!!, so an adapter built with a null context throws on the
 * first row it binds.
 */
class EntertainmentAdapter(context: Context?) :
    RecyclerView.Adapter<EntertainmentAdapter.MyViewHolder>() {
    var context: Context? = null
    var entertainmentList: List<Entertainment> = ArrayList()
    var BASE_URL: String? = null
    lateinit var imageList: List<EntertainmentImage>
    /**
     * A new image adapter is stored here on every image-row bind, so this field only refers to the
     * most recently bound carousel.
     */
    lateinit var imageAdapter: EtmImageHorizontalAdapter
    lateinit var onBottomReachedListener: OnBottomReachedListener
    lateinit var onBtnLikeClick: OnLikeButtonClick
    lateinit var onVideoViewListener: OnViewerListener
    var exoPlayer: SimpleExoPlayer? = null

    init {
        this.context = context
    }

    /**
     * Replaces the list as a whole and redraws every row; BASE_URL is kept for building media URLs
     * later.
     */
    fun setDataList(entertainmentList: List<Entertainment>, BASE_URL: String) {
        this.entertainmentList = entertainmentList
        this.BASE_URL = BASE_URL
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_entertainment, parent, false)


        return MyViewHolder(view)
    }

    override fun getItemCount(): Int {
        return entertainmentList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        // With 10 items, binding position 9 calls onBottomReached(9). It fires again whenever that
        // row is bound again, for example after scrolling away and back.
        val isListEnd = position == entertainmentList.size - 1
        if (isListEnd){
            onBottomReachedListener.onBottomReached(position)
        }

        holder.tvEtmTitle.text = entertainmentList[position].title
        // FROM_HTML_MODE_COMPACT exists only from API 24, so older devices use the one-argument
        // overload. Both paths put two tab characters before the content before parsing it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            holder.tvEtmDes.text =
                Html.fromHtml("\t\t" + entertainmentList[position].content, Html.FROM_HTML_MODE_COMPACT)
        } else {
            holder.tvEtmDes.text = Html.fromHtml("\t\t" + entertainmentList[position].content)
        }

        // created_at is read with the pattern yyyy-MM-dd and rewritten as the full month name, a
        // comma, the two-digit day and the year.
        val input_date: String = entertainmentList[position].created_at
        val input_format = "yyyy-MM-dd"
        val out_format = "MMMM, dd yyyy"
        val outPutDate =
            Utils.formatDateFromString(input_format, out_format, input_date)
        holder.tvEtmDate.text = outPutDate


        // Only the exact value "image" selects the carousel; any other en_type is bound as a
        // video.
        if (entertainmentList[position].en_type.equals("image")) {

            // Each image row gets its own adapter holding that post's images and the shared base
            // URL.
            imageAdapter = EtmImageHorizontalAdapter(context!!)
            imageAdapter.setDataList(entertainmentList[position].entertainment_images, BASE_URL!!)
            holder.rcEtmImage.layoutManager =
                LinearLayoutManager(holder.rcEtmImage.context, LinearLayoutManager.HORIZONTAL, false)
            holder.rcEtmImage.addItemDecoration(LinePagerIndicatorDecoration())
            holder.rcEtmImage.adapter = imageAdapter
            holder.rcEtmImage.hasFixedSize()
            holder.rcEtmImage.visibility = View.GONE
            // Only image rows hide ivEtm; the video branch leaves its visibility unchanged.
            holder.ivEtm!!.visibility = View.GONE
            holder.rcEtmImage.visibility = View.VISIBLE
            holder.player.visibility = View.GONE
            holder.tvViewCount.visibility = View.GONE
        } else {
            //entertainment type == video
            initializePlayer(holder, position, entertainmentList)

            // After the player is set up, the carousel is hidden and the player and view counter
            // are shown. A video row needs at least one entertainment_video entry, because index 0
            // is read here and on play.
            holder.rcEtmImage.visibility = View.GONE
            holder.player.visibility = View.VISIBLE
            holder.tvViewCount.visibility = View.VISIBLE
            // The view counter text is the number followed by a fixed suffix.
            holder.tvViewCount.text =
                entertainmentList[position].videoviewcounter.toString() + " \u1026\u1038\u1000\u103c\u100a\u1037\u103a\u1015\u103c\u102e\u1038"

        }

        //Like count
        holder.tvEtmLikeCount.text =
            entertainmentList[position].total_like.toString() + " \u1026\u1038\u1000\u103c\u102d\u102f\u1000\u103a\u101e\u100a\u103a"

        // The post id goes to the listener along with the heart icon and the count view, so the
        // host can restyle them itself after handling the like.
        holder.llEtmLike.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBtnLikeClick.onLikeBtnClick(
                    entertainmentList[position].id, holder.ivEtmLike
                    , holder.tvEtmLikeCount
                )
            }
        })

        // Only the exact status "liked" gets the accent color on both the count text and the icon;
        // anything else gets the hint color. Both branches set both colors, so a recycled row
        // never keeps the previous post's tint.
        if (entertainmentList[position].like_status.equals("liked")) {
            holder.tvEtmLikeCount.setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.colorAccent
                )
            )
            holder.ivEtmLike.setColorFilter(
                ContextCompat.getColor(
                    context!!,
                    R.color.colorAccent
                )
            )

        } else {
            holder.tvEtmLikeCount.setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.hint_text
                )
            )
            holder.ivEtmLike.setColorFilter(
                ContextCompat.getColor(
                    context!!,
                    R.color.hint_text
                )
            )
        }

        //play button listener
        holder.btnPlayerPlay!!.setOnClickListener(object : View.OnClickListener {
            // Setting this listener replaces the click handler the controller put on its play
            // button, so a tap opens the video screen instead of playing inline.
            override fun onClick(
                v: View?
            ) {
                val intent = Intent(context, EntertainmentVideoActivity::class.java)
                // The stored context may not be an Activity, and starting an activity from a
                // non-Activity context requires NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("baseUrl", BASE_URL)
                intent.putExtra(
                    "videoUrl",
                    entertainmentList[position].entertainment_video.get(0).video_name
                )
                intent.putExtra(
                    "title",
                    entertainmentList[position].title
                )
                intent.putExtra(
                    "des",
                    entertainmentList[position].content
                )
                // After launch, the viewer listener gets the post id and the row's view counter so
                // it can record the view and update the shown count.
                context!!.startActivity(intent)
                //view count
                onVideoViewListener.onViewerListener(
                    entertainmentList[position].id,
                    holder.tvViewCount
                )

            }
        })
    }

    /**
     * Looks up the row's views once per inflated layout so that each bind only assigns data.
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvEtmTitle: TextView = itemView.findViewById(R.id.tv_etm_title)
        val tvEtmDate: TextView = itemView.findViewById(R.id.tv_etm_date)
        val tvEtmDes: TextView = itemView.findViewById(R.id.tv_etm_des)
        val tvEtmLikeCount: TextView = itemView.findViewById(R.id.tv_etm_like_count)
        val llEtmLike: LinearLayout = itemView.findViewById(R.id.ll_etm_like)
        val rcEtmImage: RecyclerView = itemView.findViewById(R.id.rvEtnImage)
        val player: PlayerView
        val tvViewCount: TextView
        val ivEtmLike: ImageView = itemView.findViewById(R.id.ivEtmLike)
        var controlView : PlayerControlView?
        var btnPlayerPlay : ImageButton?
        var ivEtm : ImageView?

        init {
            player = itemView.findViewById(R.id.playerEntertainment)
            tvViewCount = itemView.findViewById(R.id.tvVdViewCount)
            // The controller is found inside the PlayerView and the play button inside the
            // controller; the !! throws if the player layout has no controller.
            controlView = player.findViewById(R.id.exo_controller)
            btnPlayerPlay = controlView!!.findViewById(R.id.exo_play)
            ivEtm = itemView.findViewById(R.id.ivEtm)
        }
    }

    /**
     * The setters unwrap their argument with !!, so passing null fails here rather than later
     * during binding.
     */
    fun setOnBottomReachListener(onBottomReachedListener: OnBottomReachedListener?) {
        this.onBottomReachedListener = onBottomReachedListener!!
    }

    fun setOnLikeButtonClick(onBtnLikeClick: OnLikeButtonClick?){
        this.onBtnLikeClick = onBtnLikeClick!!
    }

    fun setOnVideoViewerListener(onVideoViewListener: OnViewerListener?) {
        this.onVideoViewListener = onVideoViewListener!!
    }

    /**
     * One track selector is shared by every player this adapter creates.
     */
    val trackSelector = DefaultTrackSelector()
    /**
     * Builds a new player on every video bind, releasing the one the row had; the exoPlayer field
     * keeps only the most recent one.
     */
    fun initializePlayer(holder: MyViewHolder, position: Int, entertainmentList: List<Entertainment>) {
        // Releasing the player already attached to this row's view frees its resources before a
        // new one takes its place on re-bind.
        holder.player.player?.release()
        exoPlayer = ExoPlayerFactory.newSimpleInstance(context, trackSelector)
        holder.player.setPlayer(exoPlayer)
        val videoUri: Uri = Uri.parse(
            BASE_URL + entertainmentList[position].entertainment_video.get(0).video_name
        )
        // Supplies the user agent string that the data source sends with its HTTP requests.
        val userAgent: String = Util.getUserAgent(context, "ExoPlayer")
        // Streams the file at videoUri progressively. The two nulls pass no event handler and no
        // listener.
        val mediaSource: MediaSource = ExtractorMediaSource(
            videoUri,
            DefaultDataSourceFactory(context, userAgent),
            DefaultExtractorsFactory(),
            null,
            null
        )
        // Keeping playWhenReady false lets prepare load the media without starting playback.
        exoPlayer?.setPlayWhenReady(false)
        exoPlayer?.prepare(mediaSource)
        exoPlayer!!.getPlaybackState()

    }


}
