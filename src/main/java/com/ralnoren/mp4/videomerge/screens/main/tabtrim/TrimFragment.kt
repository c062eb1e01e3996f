/*
 * Shows videos in a vertical list and, when the confirm text is tapped, opens the trim screen for
 * the selected clip. Videos and thumbnails arrive through the TrimView callbacks and are passed to
 * the adapter. The adapter exists only from onViewCreated onward, so a list delivered earlier is
 * kept only in the videos field until onResume pushes it in. isDark must be set before the view is
 * created, because it is read once for the text colours and the adapter's theme.
 */
package com.ralnoren.mp4.videomerge.screens.main.tabtrim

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
import com.ralnoren.mp4.videomerge.data.model.Video
import com.ralnoren.mp4.videomerge.screens.main.AdapterVideos
import com.ralnoren.mp4.videomerge.screens.main.MainActivity
import com.ralnoren.mp4.videomerge.screens.trimvideo.TrimVideoActivity
import com.ralnoren.mp4.videomerge.utils.Constraint
import com.ralnoren.mp4.videomerge.utils.SpaceItemDecoration

import kotlinx.android.synthetic.main.fragment_trim_list_video.*

class TrimFragment : Fragment(), TrimView {

    private var adapter: AdapterVideos? = null
    // Last list given to showVideos, kept so onResume can refill the adapter even if the list
    // arrived before the adapter existed.
    var videos:List<Video> = ArrayList()
    // Read in onViewCreated for colours and the adapter, and again when launching the trim screen,
    // so a later change affects only the extra passed along.
    var isDark = false

    companion object{

        @JvmStatic
        fun newInstance(): TrimFragment {
            return TrimFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_trim_list_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //set dark theme
        setupDarkMode()

        setupView()
        
        tv_ok.setOnClickListener {
            
            // A null result, whether from a missing adapter or no selected row, shows a toast
            // instead of starting the trim screen.
            val itemVideo = adapter?.getItemVideoSelected()
            if(itemVideo == null){
                Toast.makeText(context!!, getString(R.string.no_video_trim), Toast.LENGTH_SHORT).show()
            }else{
                val hostActivity = activity as AppCompatActivity
                val intent = Intent(hostActivity, TrimVideoActivity::class.java)
                // The trim screen receives the clip's path, its height and width, and the theme
                // flag.
                intent.putExtra(Constraint.EXTRA_VIDEO, itemVideo.path)
                intent.putExtra(Constraint.EXTRA_HEIGHT_VIDEO, itemVideo.height)
                intent.putExtra(Constraint.EXTRA_WIDTH_VIDEO, itemVideo.width)
                intent.putExtra(Constraint.EXTRA_DARK_MODE,isDark)
                // Started from the host activity, so the result reaches the
                // activity's onActivityResult, not this fragment's.
                hostActivity.startActivityForResult(intent, MainActivity.REQUSET_EXPORT_DONE)
                // Applied right after starting the activity, so the trim screen opens with these
                // enter and exit animations.
                hostActivity.overridePendingTransition(R.anim.amin_right, R.anim.amin_left)

            }
        }


    }

    override fun onResume() {
        super.onResume()
        // Refills on every resume, so the stored list is shown again when the fragment returns.
        adapter?.setListVideo(videos)
    }

    override fun onDestroyView() {
        // Clears the adapter's list before the view goes; the next onViewCreated replaces the
        // adapter with a new one.
        adapter?.resetList()
        super.onDestroyView()
    }


    override fun showVideos(videos: List<Video>) {
        // Stored first, so the list survives even when there is no adapter to take it yet.
        this.videos = videos
        adapter?.setListVideo(videos)
    }

    override fun showVideosErrorMessage() {
    }

    override fun updateThumbVideos(thumb: Pair<Int, Bitmap>) {
        // thumb.first is the row index and thumb.second its bitmap.
        adapter?.updateThumbVideos(thumb.first,thumb.second)
    }

    private fun setupView(){
        rc_list_videos.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)
        rc_list_videos.addItemDecoration(SpaceItemDecoration(resources.getDimensionPixelSize(R.dimen._8sdp), 0, resources.getDimensionPixelSize(R.dimen._10sdp), resources.getDimensionPixelSize(R.dimen._10sdp)))
        // The theme flag is fixed into the adapter here, so isDark must already hold its final
        // value.
        adapter = AdapterVideos(context!!,isDark)
        rc_list_videos.adapter = adapter

    }


    private fun setupDarkMode(){
        // Title and confirm text are white in dark mode and grey otherwise.
        if(isDark){
            tv_name_screen.setTextColor(context!!.resources.getColor(R.color.color_white))
            tv_ok.setTextColor(context!!.resources.getColor(R.color.color_white))
        }else{
            tv_name_screen.setTextColor(context!!.resources.getColor(R.color.color_grey))
            tv_ok.setTextColor(context!!.resources.getColor(R.color.color_grey))
        }
    }
}
