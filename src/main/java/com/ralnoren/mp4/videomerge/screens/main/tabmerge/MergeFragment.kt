/*
 * Lets the user pick videos to merge. A tap in the vertical list of available videos appends that
 * video to a horizontal selected strip. A tap in the strip asks through a dialog whether to remove
 * that entry. The OK text turns the selection into MergeVideo entries and opens
 * MergeVideoActivity. Video lists and thumbnails arrive through the MergeView callbacks and go to
 * AdapterVideos once it exists. indexVideoSelect carries the strip position from the strip tap to
 * the dialog's remove handler.
 */
package com.ralnoren.mp4.videomerge.screens.main.tabmerge

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.ralnoren.mp4.videomerge.R
import com.ralnoren.mp4.videomerge.data.model.MergeVideo
import com.ralnoren.mp4.videomerge.data.model.Video
import com.ralnoren.mp4.videomerge.dialogs.RemoveDialog
import com.ralnoren.mp4.videomerge.screens.main.AdapterVideos
import com.ralnoren.mp4.videomerge.screens.main.MainActivity
import com.ralnoren.mp4.videomerge.screens.mergevideo.MergeVideoActivity
import com.ralnoren.mp4.videomerge.utils.Constraint
import com.ralnoren.mp4.videomerge.utils.SpaceItemDecoration
import kotlinx.android.synthetic.main.fragment_merge_list_video.view.*

class MergeFragment :Fragment(),MergeView {

    // Read in onViewCreated for text colours and when AdapterVideos is built, and sent to
    // MergeVideoActivity, so it must be set before the view is created to take effect.
    var isDark =false
    private lateinit var adapterVideoSelect: AdapterVideosSelect
    // -1 means no strip entry is waiting for removal; a strip tap sets it, and the dialog's remove
    // handler uses it and then clears it.
    private var indexVideoSelect = -1
    private  val MAX = 5
    private lateinit var dialog : RemoveDialog
    private var adapterVideo : AdapterVideos? = null
    // The last list given to showVideos, kept so that onResume can pass it to AdapterVideos again,
    // even if it arrived while that adapter was still null.
    var videos: List<Video> = mutableListOf()
    // Support-library 28's Fragment has no requireView().
    private fun requireView(): View = view!!

    companion object {
        @JvmStatic
        fun newInstance(): MergeFragment {
            return MergeFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_merge_list_video,container,false)
    }

    @SuppressLint("ShowToast")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupDarkMode()
        setupDialog()
        // setupView must run before the code below, which reads the lateinit adapterVideoSelect
        // that setupView creates.
        setupView()

        requireView().tv_ok.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                if(adapterVideoSelect.itemCount<=1){
                    Toast.makeText(activity,getString(R.string.mess_limit_video_merge),Toast.LENGTH_SHORT).show()
                }else{
                    val listVideo = ArrayList<MergeVideo>()
                    // The end value uses whole seconds from integer division: a duration of 15999
                    // gives 15, which is not over 15, so it stays 15999; a duration of 16000 gives
                    // 16 and is capped to 15000.
                    adapterVideoSelect.videos.forEach { i->
                        // initial trim end is capped at 15 seconds
                        listVideo.add(MergeVideo(
                                i.path,
                                i.duration,
                                if(i.duration/1000>15) 15000L else i.duration,
                                0L,
                                i.width,
                                i.height))
                    }
                    val appCompatActivity = activity as AppCompatActivity
                    val intent = Intent(appCompatActivity, MergeVideoActivity::class.java)
                    // The intent carries the MergeVideo list as a parcelable ArrayList and the
                    // dark-mode flag, under the Constraint keys.
                    intent.apply {
                        putParcelableArrayListExtra(Constraint.EXTRA_LIST_VIDEO_MERGE, listVideo)
                        putExtra(Constraint.EXTRA_DARK_MODE, isDark)
                    }
                    // Started from the activity, so the result goes to the
                    // activity's onActivityResult, not this fragment's.
                    appCompatActivity.startActivityForResult(intent, MainActivity.REQUSET_EXPORT_DONE)
                    appCompatActivity.overridePendingTransition(
                            R.anim.amin_right,
                            R.anim.amin_left
                    )
                }


            }
        })
        // setupView has just created adapterVideoSelect with an empty list, so this takes the GONE
        // branch every time the view is created.
        if(adapterVideoSelect.itemCount==0){
            requireView().rc_video_select.visibility = View.GONE
        }else{
            requireView().rc_video_select.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        adapterVideo?.setListVideo(videos)
    }

    override fun onDestroyView() {
        // Clears the adapter's list when the view goes away; onResume fills it again from videos.
        adapterVideo?.resetList()
        super.onDestroyView()
    }
    override fun showVideos(videos: List<Video>) {
        this.videos = videos
        adapterVideo?.setListVideo(videos)
    }

    override fun showVideosErrorMessage() {

    }


    override fun updateThumbVideos(thumb: Pair<Int, Bitmap>) {
        // Dropped if adapterVideo is still null; the pair's first and second values are passed on
        // as index and bitmap.
        adapterVideo?.updateThumbVideos(thumb.first,thumb.second)
    }

    private fun setupDialog(){
        dialog = RemoveDialog(activity!!, getString(R.string.question_remove_video), object : RemoveDialog.OnClickDialog{
            override fun onClickRemove() {
                 // A confirmed removal with no pending strip position does nothing.
                 if(indexVideoSelect==-1){
                     return
                 }else{
                     adapterVideoSelect.removeItemVideo(indexVideoSelect)
                     indexVideoSelect =-1
                     // Hides the strip once the last selected video is removed.
                     if(adapterVideoSelect.itemCount==0){
                         requireView().rc_video_select.visibility = View.GONE
                     }
                 }
            }

            override fun onClickCancel() {

            }
        })
    }


    private fun setupView(){
        initRecyclerViewVideos()
        initRecyclerViewVideoSelect()
    }
    private fun initRecyclerViewVideos(){
        requireView().rc_list_videos.layoutManager = LinearLayoutManager(context!!,LinearLayoutManager.VERTICAL,false)
        requireView().rc_list_videos.addItemDecoration(
                SpaceItemDecoration(
                        resources.getDimensionPixelSize(R.dimen._8sdp),
                        0,
                        resources.getDimensionPixelSize(R.dimen._10sdp),
                        resources.getDimensionPixelSize(R.dimen._10sdp)
                )
        )
        adapterVideo = AdapterVideos(context!!, isDark,object : AdapterVideos.OnClickItemVideo{
            @SuppressLint("ShowToast")
            override fun onClickItem(pos: Int) {
                val itemCount = adapterVideoSelect.itemCount
                // Each tap adds at most one video, so the count climbs one step at a time and the
                // exact MAX case is enough to stop it at five; a tap at five only shows a toast.
                when (itemCount) {
                    // The first pick is added while the strip stays hidden. The strip becomes
                    // visible only with the second pick, and the OK action also needs at least
                    // two.
                    0 -> {
                        adapterVideoSelect.insertItemVideo(adapterVideo!!.getItemVideo(pos))
                        requireView().rc_video_select.visibility = View.GONE
                    }
                    1 -> {
                        adapterVideoSelect.insertItemVideo(adapterVideo!!.getItemVideo(pos))
                        requireView().rc_video_select.visibility = View.VISIBLE
                    }
                    MAX -> {
                        Toast.makeText(context!!,getString(R.string.mess_limit_video),Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        // With two to four videos already selected, the new video is appended and
                        // the strip scrolls so it can be seen.
                        adapterVideoSelect.insertItemVideo(adapterVideo!!.getItemVideo(pos))
                        requireView().rc_video_select.scrollToPosition(adapterVideoSelect.videos.size - 1)
                    }
                }

            }
        })
        requireView().rc_list_videos.adapter = adapterVideo
    }

    private fun initRecyclerViewVideoSelect(){
        requireView().rc_video_select.layoutManager = LinearLayoutManager(context!!,LinearLayoutManager.HORIZONTAL,false)
        requireView().rc_video_select.addItemDecoration(
                SpaceItemDecoration(
                        resources.getDimensionPixelSize(R.dimen._3sdp),
                        resources.getDimensionPixelSize(R.dimen._3sdp),
                        resources.getDimensionPixelSize(R.dimen._2sdp),
                        resources.getDimensionPixelSize(R.dimen._2sdp)
                )
        )
        adapterVideoSelect = AdapterVideosSelect(context!!,object : AdapterVideosSelect.OnClickItemVideo{
            override fun onClickItem(pos: Int) {
                // Stored for the dialog's remove handler, which reads it after the user confirms.
                indexVideoSelect = pos
                dialog.show()
            }
        })
        requireView().rc_video_select.adapter = adapterVideoSelect
    }

    private fun setupDarkMode(){
        // Only the title and the OK text follow isDark here; the list rows get the flag through
        // the AdapterVideos constructor.
        if(isDark){
            requireView().tv_name_screen.setTextColor(context!!.resources.getColor(R.color.color_white))
            requireView().tv_ok.setTextColor(context!!.resources.getColor(R.color.color_white))
        }else{
            requireView().tv_name_screen.setTextColor(context!!.resources.getColor(R.color.color_grey))
            requireView().tv_ok.setTextColor(context!!.resources.getColor(R.color.color_grey))
        }
    }

}
