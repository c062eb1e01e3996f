/*
 * Binds a list of Video rows to a RecyclerView, showing each one's thumbnail, name, duration and
 * size, in one of two modes. When built with only context and isDark, a tap marks that row as the
 * single selected one, tracked by indexSelected and each Video's status. When built with a
 * listener, taps go to OnClickItemVideo and no selection is kept. Selection and thumbnail changes
 * are sent as Boolean or Bitmap payloads, so only the background or the image is redrawn.
 */
package com.ralnoren.mp4.videomerge.screens.main

import android.content.Context
import android.graphics.Bitmap
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ralnoren.mp4.videomerge.R
import com.ralnoren.mp4.videomerge.data.model.Video
import com.ralnoren.mp4.videomerge.widgets.TextViewBlod
import com.ralnoren.mp4.videomerge.widgets.TextViewNormal
import com.makeramen.roundedimageview.RoundedImageView

class AdapterVideos(
        private val context: Context,
        private var isDark: Boolean
) : RecyclerView.Adapter<AdapterVideos.VideoViewHolder>() {

    /**
     * Null until setListVideo is called, and getItemCount reports 0 until then; the index-based
     * methods need it to be set.
     */
    var videos: List<Video>? = null
    /**
     * Adapter position of the selected row, or -1 when there is none; only selection-mode taps and
     * resetList change it.
     */
    internal var indexSelected = -1
    internal var listener: OnClickItemVideo? = null
    /**
     * False means a tap selects the row; true means taps are forwarded to listener. Only the
     * listener constructor sets it to true.
     */
    internal var enableChangeStatus: Boolean = false

    constructor(
            context: Context,
            isDark: Boolean,
            listener: OnClickItemVideo
    ) : this(context, isDark) {
        this.listener = listener
        this.enableChangeStatus = true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false)
        return VideoViewHolder(view)
    }

    override fun getItemCount(): Int {
        videos?.run {
            return size
        }
        return 0
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        holder.bindData()
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only the first payload is read. A Boolean redraws just the background and a Bitmap just
        // the thumbnail; anything else, including no payload, falls through to a full bindData().
        if (payloads.isNotEmpty() && payloads[0] is Boolean) {
            holder.bindData(payloads[0] as Boolean)
        } else if (payloads.isNotEmpty() && payloads[0] is Bitmap) {
            holder.bindData(payloads[0] as Bitmap)
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    fun setListVideo(videos: List<Video>) {
        this.videos = videos
        notifyDataSetChanged()
    }

    /**
     * Stores the thumb on the Video as well, so a later full rebind of a recycled row still shows
     * it; the Bitmap payload redraws only the image.
     */
    fun updateThumbVideos(index: Int, thumb: Bitmap) {
        videos!![index].thumb = thumb
        notifyItemChanged(index, thumb)
    }

    /**
     * Clears the selected video's status and the index without notifying the adapter, so rows
     * change their look only when they are next bound.
     */
    fun resetList() {
        if (this.indexSelected != -1) {
            videos!![indexSelected].status = false
        }
        this.indexSelected = -1
    }

    fun getItemVideo(pos: Int) = videos!![pos]

    /**
     * Returns null when nothing is selected, which is always the case in listener mode.
     */
    fun getItemVideoSelected(): Video? {
        if (indexSelected == -1) {
            return null
        } else {
            return videos!![indexSelected]
        }
    }

    inner class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindData() {
            setupDarkModeItemVideo()
            val itemVideo = getItemVideo(adapterPosition)

            bindData(itemVideo.status)

            // A row without a thumb yet is cleared, so a reused row shows no other video's thumb.
            itemView.findViewById<RoundedImageView>(R.id.iv_thumb).setImageBitmap(itemVideo.thumb)

            itemView.findViewById<TextViewBlod>(R.id.tv_name_video).text = itemVideo.name

            itemView.findViewById<TextViewNormal>(R.id.tv_duration_video).apply {
                // duration is in milliseconds. remainder holds the seconds past the whole hours, e.g.
                // 3,725,000 ms → 3725 s → hour 1, remainder 125 → "01:02:05".
                val time = itemVideo.duration / 1000.0
                val remainder = (time % 3600).toInt()
                val hour = (time / 3600).toInt()
                val minute = remainder / 60
                val second = remainder % 60
                val duration = String.format("%02d:%02d:%02d", hour, minute, second)
                text = duration
            }
            itemView.findViewById<TextViewNormal>(R.id.tv_size_video).apply {
                // The size is divided by 1,024,000: for example, 2,560,000 gives 2.5, shown as
                // "2.5 Mb". The replace turns a comma decimal separator from the default locale
                // into a point.
                val sizeMb = (itemVideo.size / 1024000f)
                text = String.format("%.1f Mb", sizeMb)
                        .replace(",", ".")
            }
            itemView.findViewById<ConstraintLayout>(R.id.item_video).setOnClickListener {
                if (!enableChangeStatus) {
                    // Tapping the row that is already selected does nothing. Otherwise the
                    // previous row is turned off with a false payload and this row turned on with
                    // a true payload, so both redraw only their background.
                    if (indexSelected == adapterPosition) {
                        return@setOnClickListener
                    }
                    if (indexSelected != -1) {
                        videos!![indexSelected].status = false
                        notifyItemChanged(indexSelected, false)
                    }
                    videos!![adapterPosition].status = true
                    notifyItemChanged(adapterPosition, true)
                    indexSelected = adapterPosition
                } else {
                    listener?.run {
                        onClickItem(adapterPosition)
                    }
                }
            }
        }

        /**
         * True shows the highlighted background; false restores the selector drawable used for
         * rows that are not selected.
         */
        fun bindData(status: Boolean) {
            if (status) {
                itemView.findViewById<ConstraintLayout>(R.id.item_video).setBackgroundResource(R.drawable.bg_item_video_light)
            } else {
                itemView.findViewById<ConstraintLayout>(R.id.item_video).setBackgroundResource(R.drawable.item_video_selector)
            }
        }

        fun bindData(bmp: Bitmap) {
            itemView.findViewById<RoundedImageView>(R.id.iv_thumb)
                    .setImageBitmap(bmp)
        }

        private fun setupDarkModeItemVideo() {
            if (isDark) {
                itemView.findViewById<TextViewBlod>(R.id.tv_name_video)
                        .setTextColor(context.resources.getColor(R.color.color_white))
            } else {
                itemView.findViewById<TextViewBlod>(R.id.tv_name_video)
                        .setTextColor(context.resources.getColor(R.color.color_grey))
            }
        }

    }

    /**
     * Used only when enableChangeStatus is true; pos is the adapter position of the tapped row.
     */
    interface OnClickItemVideo {
        fun onClickItem(pos: Int)
    }
}
