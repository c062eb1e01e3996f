/*
 * Shows the thumbnails of the videos picked for merging, keeps them in a list that it appends to
 * and removes from in place, and reports a tap on a thumbnail to the OnClickItemVideo listener by
 * position. Positions are read when the tap happens, so they match the list after earlier
 * removals.
 */
package com.ralnoren.mp4.videomerge.screens.main.tabmerge

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralnoren.mp4.videomerge.R
import com.ralnoren.mp4.videomerge.data.model.Video
import kotlinx.android.synthetic.main.item_video_select.view.*

class AdapterVideosSelect(private val context: Context,private val listener:OnClickItemVideo) : RecyclerView.Adapter<AdapterVideosSelect.VideoViewHolder>()  {

    // The insert and remove methods change this list in place by casting it to ArrayList, so any
    // list assigned here must be an ArrayList.
    var videos: List<Video> = ArrayList()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_video_select, parent, false)
        return VideoViewHolder(view)
    }

    override fun getItemCount(): Int {
        return videos.size
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        holder.bindData()
    }

    inner class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindData(){
            val itemVideo = getItemVideo(adapterPosition)
            // A video without a thumbnail yet shows an empty image.
            itemView.iv_thumb.setImageBitmap(itemVideo.thumb)

            itemView.iv_thumb.setOnClickListener(object:View.OnClickListener{
                override fun onClick(view: View) {
                    // adapterPosition is read at tap time, not bind time, so after a removal the
                    // listener gets the row's current index.
                    listener.onClickItem(adapterPosition)
                }
            })
        }
    }

    fun insertItemVideo(video: Video){
        (videos as ArrayList<Video>).add(video)
        notifyItemInserted(itemCount-1)
    }

    fun removeItemVideo(pos: Int){
        (videos as ArrayList<Video>).removeAt(pos)
        notifyItemRemoved(pos)
        // The rows after the removed one move down by one and are rebound so their positions stay
        // correct.
        notifyItemRangeChanged(pos,itemCount)
    }
    fun getItemVideo(pos: Int): Video {
       return videos[pos]
    }

    interface OnClickItemVideo{
        fun onClickItem(pos: Int)
    }
}
