/*
 * Binds a list of MergeVideo clips to RecyclerView rows, each showing a thumbnail and, for the
 * selected clip, a visible tv_click view. Tapping a thumbnail reports its position to the
 * OnClickItemVideo listener. The caller then moves the selection with changeStatus and fills in
 * thumbnails with updateThumb. Both change the shared list and call notifyItemChanged with a
 * payload, so only the thumbnail or the marker is rebound instead of the whole row.
 */
package com.ralnoren.mp4.videomerge.screens.mergevideo

import android.content.Context
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ralnoren.mp4.videomerge.R
import com.ralnoren.mp4.videomerge.data.model.MergeVideo

import kotlinx.android.synthetic.main.item_video_select.view.*

class AdapterVideos(private val context:Context,private var videos:ArrayList<MergeVideo>,private val listener: OnClickItemVideo): RecyclerView.Adapter<AdapterVideos.VideoViewHolder>() {


    inner class VideoViewHolder(view: View):RecyclerView.ViewHolder(view){
        fun bindData(){

            // The item is looked up by the holder's current adapterPosition at bind time.
            val itemVideo = getItemVideo(adapterPosition)
            // A null thumb clears the image view, so a reused row shows no other clip's thumb.
            itemView.iv_thumb.setImageBitmap(itemVideo.thumb)
            bindData(itemVideo.status)

            itemView.iv_thumb.setOnClickListener{
                // The position is read when the tap happens, not when the row was bound, so it
                // follows later moves in the list.
                adapterPosition.let {
                    listener.onClickItem(it)
                }
            }

        }

        fun bindData(thumb: Bitmap){
            itemView.iv_thumb.setImageBitmap(thumb)
        }

        fun bindData(status: Boolean){

            if(status){
                itemView.tv_click.visibility = View.VISIBLE
            }else{
                itemView.tv_click.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        return VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video_select,parent,false))
    }

    override fun getItemCount(): Int {
        return videos.size
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        holder.bindData()
    }

    // Every payload is applied in turn: a Bitmap comes from updateThumb and a Boolean from
    // changeStatus. With no payloads, super does a full bind.
    override fun onBindViewHolder(holder: VideoViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) super.onBindViewHolder(holder, position, payloads)
        for (payload in payloads) when{
            payload is Bitmap ->{
                holder.bindData(payload)
            }
            payload is Boolean ->{
                holder.bindData(payload)
            }
        }

    }

    // index must be inside the list, or videos[index] throws before anything is notified.
    fun updateThumb(index:Int, thumb:Bitmap){
        videos[index].thumb = thumb
        notifyItemChanged(index,thumb)
    }

    // Unselect runs before select, so if old equals new the item ends selected. For example,
    // changeStatus(2, 2) sets status to false and then to true.
    fun changeStatus(old:Int,new:Int){
        //un select
        videos[old].status = false
        notifyItemChanged(old,false)

        //select
        videos[new].status = true
        notifyItemChanged(new,true)
    }

    fun getItemVideo(pos:Int):MergeVideo{
        return videos[pos]
    }


    interface OnClickItemVideo{
        fun onClickItem(pos:Int)
    }
}
