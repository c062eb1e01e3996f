/*
 * Binds a list of Video records to RecyclerView rows that show thumbnail, name, duration, size and
 * date. The list is null, so the adapter shows no rows, until setListCollections supplies one.
 * Thumbnail taps go to the ItemVideoListener with the row's position.
 */
package com.ralnoren.mp4.videomerge.screens.main.tabcollections

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralnoren.mp4.videomerge.R
import com.ralnoren.mp4.videomerge.data.model.Video
import kotlinx.android.synthetic.main.item_video_collection.view.*
import java.text.SimpleDateFormat

class AdapterCollections(private val context: Context, private var listener: ItemVideoListener) :
    RecyclerView.Adapter<AdapterCollections.CollectionViewHolder>() {

    /**
     * Null until setListCollections is first called, so getItemCount reports 0.
     */
    private var collections: List<Video>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_video_collection, parent, false)
        return CollectionViewHolder(view)
    }

    override fun getItemCount(): Int {
        return collections?.size ?: 0
    }

    override fun onBindViewHolder(holder: CollectionViewHolder, position: Int) {
        holder.bindData()
    }

    /**
     * Throws if no list has been set yet or pos is out of range.
     */
    fun getItemCollection(pos: Int): Video {
        return collections!![pos]
    }

    fun setListCollections(collections: List<Video>) {
        this.collections = collections
        notifyDataSetChanged()
    }

    inner class CollectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindData() {
            // Reads the holder's position at bind time, so it always shows the item currently in
            // that slot.
            val collection = getItemCollection(adapterPosition)
            itemView.iv_thumb.setImageBitmap(collection.thumb)
            itemView.tv_name_video.text = collection.name

            // Duration is in milliseconds; hours are not wrapped at 24
            val totalSeconds = collection.duration / 1000.0
            // Example: 3,725,000 ms is 3725 s, giving 1 hour and a remainder of 125 s, which is 2
            // minutes and 5 seconds, shown as 01:02:05.
            val hours = (totalSeconds / 3600).toInt()
            val remainder = (totalSeconds % 3600).toInt()
            val minutes = remainder / 60
            val seconds = remainder % 60
            val time = String.format("%02d:%02d:%02d", hours, minutes, seconds)
            itemView.tv_duration.text = time

            // Bytes are divided by 1,024,000, so 5,120,000 bytes show as "5.0 Mb". Replacing the
            // comma keeps a dot where the locale uses a decimal comma.
            val size = String.format("%.1f Mb", collection.size / (1024f * 1000)).replace(",", ".")
            itemView.tv_size.text = size

            val sdf = SimpleDateFormat("dd/MM/yyyy")
            val date = sdf.format(collection.date)
            itemView.tv_date_video.text = date

            itemView.iv_thumb.setOnClickListener { listener.onClickItem(adapterPosition) }
        }
    }

    interface ItemVideoListener {
        fun onClickItem(pos: Int)
    }
}
