/*
 * Shows the collected videos, or an empty-state prompt to create one, and lets the user toggle
 * dark mode from a popup. A presenter drives the screen through the CollectionsView callbacks.
 * onViewCreated builds the RecyclerView and adapter before asking presenterMain for the dark mode,
 * so those callbacks find the views ready. The collections field holds the last list received and
 * decides whether the list or the empty-state views are visible. Tapping a thumbnail opens the
 * video's path in an external player as video/mp4.
 */
package com.ralnoren.mp4.videomerge.screens.main.tabcollections

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.ralnoren.mp4.videomerge.R
import com.ralnoren.mp4.videomerge.data.model.Video
import com.ralnoren.mp4.videomerge.screens.main.MainContract
import com.ralnoren.mp4.videomerge.screens.main.MainPresenter
import com.ralnoren.mp4.videomerge.utils.SpaceItemDecoration
import kotlinx.android.synthetic.main.fragment_collections.*
import kotlinx.android.synthetic.main.popup_setting.view.*

class CollectionsFragment : Fragment(), CollectionsView {

    private var presenterMain: MainPresenter? = null

    companion object {
        @JvmStatic
        fun newInstance(presenter: MainPresenter, viewMain: MainContract.View): CollectionsFragment {
            // newInstance is the only place presenterMain and viewMain are set. Without them, the
            // safe calls make the dark-mode request, the switch and the create-new tap do nothing.
            return CollectionsFragment().apply {
                this.presenterMain = presenter
                this.viewMain = viewMain
            }
        }
    }

    private var viewMain: MainContract.View? = null
    // Mirrors the current theme so the popup switch opens in the matching state. Both
    // updateDarkMode and the switch write it.
    var isDark = false
    // Last list received through showCollections, and empty until then, so the empty-state views
    // show first.
    private var collections: List<Video> = ArrayList()
    // Created in setupRecyclerViewCollections. A showCollections call before onViewCreated would
    // throw, because the property is still uninitialized then.
    private lateinit var adapterCollections: AdapterCollections

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_collections, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
        // Comes after setupView so the dark-mode callback can recolor views that already exist.
        presenterMain?.getDarkMode()
    }


    override fun onResume() {
        // Re-applies visibility from the stored list each time the fragment resumes.
        val isVisibleList = collections.size != 0
        showListCollection(isVisibleList)
        showCreatNew(!isVisibleList)
        super.onResume()
    }

    override fun showCollections(videos: List<Video>) {
        this.collections = videos
        adapterCollections.setListCollections(collections)
        showCreatNew(collections.size == 0)
        showListCollection(collections.size != 0)
    }

    // Keeps the previous list and only re-applies its visibility.
    override fun showErrorCollections() {
        showCreatNew(collections.size == 0)
        showListCollection(collections.size != 0)
    }

    override fun updateDarkMode(isDark: Boolean) {
        this.isDark = isDark
        if (isDark) {
            // context!! throws if the fragment is detached when this callback arrives.
            tv_name_screen.setTextColor(context!!.resources.getColor(R.color.color_white))
            iv_setting.setImageResource(R.drawable.ic_ic_more_white)
            tv_noti.setTextColor(context!!.resources.getColor(R.color.color_white))
        } else {
            tv_name_screen.setTextColor(context!!.resources.getColor(R.color.color_grey))
            iv_setting.setImageResource(R.drawable.ic_ic_more_grey)
            tv_noti.setTextColor(context!!.resources.getColor(R.color.color_grey))
        }
    }

    private fun setupView() {
        iv_setting.setOnClickListener { showPopupWindow(it) }
        tv_creat_new.setOnClickListener {
            viewMain?.showDialogChoice()
        }
        setupRecyclerViewCollections()
    }

    private fun setupRecyclerViewCollections() {
        val layoutManageer = LinearLayoutManager(context!!, RecyclerView.VERTICAL, false)
        rc_collections.layoutManager = layoutManageer
        val left = resources.getDimensionPixelSize(R.dimen._10sdp)
        val right = resources.getDimensionPixelSize(R.dimen._10sdp)
        val bottom = resources.getDimensionPixelSize(R.dimen._10sdp)
        rc_collections.addItemDecoration(SpaceItemDecoration(left, 0, right, bottom))
        adapterCollections = AdapterCollections(context!!, object : AdapterCollections.ItemVideoListener {
            override fun onClickItem(pos: Int) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(adapterCollections.getItemCollection(pos).path))
                // setDataAndType replaces the data given to the constructor and adds the MIME type
                // that video players match on.
                intent.setDataAndType(Uri.parse(adapterCollections.getItemCollection(pos).path), "video/mp4")
                startActivity(intent)
            }

        })
        // Hands the adapter the list held so far, so a list received before the view was rebuilt
        // is still shown.
        adapterCollections.setListCollections(collections)
        rc_collections.adapter = adapterCollections
    }

    private fun showPopupWindow(v: View) {
        val layoutInflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = layoutInflater.inflate(R.layout.popup_setting, null)

        with(popupView.ln_dark_mode) {
            setOnClickListener {

            }
        }
        val switch = popupView.sw_turn_on_off
        switch.isChecked = isDark
        // The click fires after the switch has toggled, so isChecked already holds the new value
        // that is sent to the presenter.
        switch.setOnClickListener {
            isDark = switch.isChecked
            presenterMain?.updateDarkMode(isDark)
        }
        val popupWindow = PopupWindow(
            popupView,
            resources.getDimensionPixelSize(R.dimen._140sdp),
            resources.getDimensionPixelSize(R.dimen._35sdp)
        )

        // A background drawable together with outside-touchable lets a tap outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(BitmapDrawable())
        popupWindow.isOutsideTouchable = true
        // The negative y offset raises the popup by _20sdp so it overlaps the settings icon.
        popupWindow.showAsDropDown(v, 0, -resources.getDimensionPixelSize(R.dimen._20sdp), Gravity.LEFT)
    }

    private fun showListCollection(isvisible: Boolean) {
        if (isvisible) {
            rc_collections.visibility = View.VISIBLE
        } else {
            rc_collections.visibility = View.GONE
        }
    }

    // Empty-state group: the icon, the message and the create-new button that opens the choice
    // dialog.
    private fun showCreatNew(isvisible: Boolean) {
        if (isvisible) {
            iv_collections.visibility = View.VISIBLE
            tv_noti.visibility = View.VISIBLE
            tv_creat_new.visibility = View.VISIBLE
        } else {
            iv_collections.visibility = View.GONE
            tv_noti.visibility = View.GONE
            tv_creat_new.visibility = View.GONE
        }
    }
}
