/*
 * Hosts the collections, trim and merge tabs in one fragment container and passes results from
 * MainPresenter to whichever fragment is visible. The presenter is created and bound in onCreate
 * before setupView, because the collections fragment is built with it. A tab click, a dialog
 * choice, the back button and a returned export all run the same steps. The current tab gets its
 * idle colour, any visible trim or merge fragment is removed, the new one is shown, and the tab
 * pointers move to it and turn blue. The video list is cached in videos, so switching tabs does
 * not load it again, and thumbnails are written into that cache by index.
 */
package com.ralnoren.mp4.videomerge.screens.main

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.ralnoren.mp4.videomerge.Ads
import com.ralnoren.mp4.videomerge.R
import com.ralnoren.mp4.videomerge.data.model.Video
import com.ralnoren.mp4.videomerge.data.repository.VideoRepository
import com.ralnoren.mp4.videomerge.dialogs.ChoiceDialog
import com.ralnoren.mp4.videomerge.dialogs.ProgressDialog
import com.ralnoren.mp4.videomerge.screens.BaseActivity
import com.ralnoren.mp4.videomerge.screens.main.tabcollections.CollectionsFragment
import com.ralnoren.mp4.videomerge.screens.main.tabmerge.MergeFragment
import com.ralnoren.mp4.videomerge.screens.main.tabtrim.TrimFragment
import com.ralnoren.mp4.videomerge.utils.Utils
import com.znitenda.A
import com.znitenda.ZAndroidSDK
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity(), MainContract.View {
    private lateinit var presenter: MainPresenter
    // The highlighted tab's icon and label. setupView sets them to the collections tab, and every
    // recolouring path reads them.
    private lateinit var tabIconCurrent: ImageView
    private lateinit var tabTextCurrent: TextView
    private lateinit var collectionsFragment: CollectionsFragment
    private lateinit var dialog: ProgressDialog
    // Shared list cache. Null means not loaded yet, so showing trim or merge asks the presenter
    // for videos. updateThumb indexes into it, so it relies on showVideos having set it first.
    private var videos: List<Video>? = null
    // Created on first show and then reused, so each fragment keeps its own list across tab
    // switches.
    private var trimFragment: TrimFragment? = null
    private var mergeFragment: MergeFragment? = null
    private lateinit var choiceDialog: ChoiceDialog
    // Set by showDarkMode. It picks the idle tab colour, white when dark and grey otherwise, and
    // is copied into each fragment when that fragment is shown.
    private var isDark = false
    // Set in onActivityResult and used once in onResume, so the tab reset runs when the activity
    // comes back to the foreground.
    private var checkResultActivity = false
    // Request code matched in onRequestPermissionsResult.
    val PERMISSIOM_REQUEST_CODE = 100
    val PERMISSION = arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
    private val onClickTab = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // A click on the tab that is already highlighted is ignored. Icon and label share this
            // listener, so both ids are compared, and a click on the current tab's label is
            // ignored too.
            if (tabIconCurrent.id != v!!.id && tabTextCurrent.id != v.id) {
                setUpTabIcon(tabIconCurrent, tabTextCurrent, if (isDark) resources.getColor(R.color.color_white) else resources.getColor(R.color.color_grey))
                // Popping the trim or merge entry brings back the collections fragment underneath.
                // The collections branch below therefore only moves the highlight.
                removeFragment()
                A.f(this@MainActivity)
                when (v.id) {
                    iv_trim_video.id, tv_trim_video.id -> {
                        showTrimFragment()
                        tabIconCurrent = iv_trim_video
                        tabTextCurrent = tv_trim_video
                    }
                    iv_join_video.id, tv_join_video.id -> {
                        showJoinFragment()
                        tabIconCurrent = iv_join_video
                        tabTextCurrent = tv_join_video
                    }
                    iv_collection.id, tv_collection.id -> {
                        tabIconCurrent = iv_collection
                        tabTextCurrent = tv_collection
                    }
                }
                setUpTabIcon(tabIconCurrent, tabTextCurrent, resources.getColor(R.color.color_blue))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        presenter = MainPresenter(baseContext, VideoRepository(baseContext))
        presenter.setView(this)
        // With both permissions already granted, or below Android M, setup and folder creation run
        // here at once. Otherwise they wait for onRequestPermissionsResult.
        checkPermission()
        setupView()
    }

    override fun onStart() {
        super.onStart()
        presenter.onStart()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super pops the back stack, which takes trim or merge back to collections, so the
        // highlight moves to the collections tab.
        setUpTabIcon(tabIconCurrent, tabTextCurrent, if (isDark) resources.getColor(R.color.color_white) else resources.getColor(R.color.color_grey))
        tabIconCurrent = iv_collection
        tabTextCurrent = tv_collection
        setUpTabIcon(tabIconCurrent, tabTextCurrent, resources.getColor(R.color.color_blue))
    }

    override fun showDialogChoice() {
        choiceDialog.show()
    }

    override fun showDialogProgress() {
        dialog.show()
    }

    override fun updateProgressDialog(message: String) {
        dialog.setContent(message)
    }

    override fun dimissDialog() {
        dialog.dismiss()
    }

    override fun updateThumb(thumb: Pair<Int, Bitmap>) {
        // thumb.first is an index into the cached list. For example, (3, bitmap) sets the fourth
        // video's thumb, and the pair is then passed on so a visible list can redraw that item.
        videos!![thumb.first].thumb = thumb.second
        if (trimFragment != null && trimFragment!!.isVisible) {
            trimFragment!!.updateThumbVideos(thumb)
        }
        if (mergeFragment != null && mergeFragment!!.isVisible) {
            mergeFragment!!.updateThumbVideos(thumb)
        }
    }

    override fun showVideos(videos: MutableList<Video>) {
        // The list is cached even when no fragment is visible, so the next trim or merge show can
        // use it without another request.
        this.videos = videos
        if (trimFragment != null && trimFragment!!.isVisible) {
            trimFragment!!.showVideos(videos)
        }
        if (mergeFragment != null && mergeFragment!!.isVisible) {
            mergeFragment!!.showVideos(videos)
        }
    }

    override fun showErrorVideosGallery() {

    }

    override fun showCollections(videos: MutableList<Video>) {
        // Results are dropped while trim or merge covers the collections fragment. onResume asks
        // for them again after an export.
        if (collectionsFragment.isVisible) {
            collectionsFragment.showCollections(videos)
        }
    }

    override fun showErrorVideosColletions() {
        if (collectionsFragment.isVisible) {
            collectionsFragment.showErrorCollections()
        }
    }

    // The stored flag is also passed through isDark to fragments shown later. The collections
    // fragment asks for it from onViewCreated, before its view is attached and visible.
    override fun showDarkMode(isDark: Boolean) {
        this.isDark = isDark
        if (collectionsFragment.view != null) {
            collectionsFragment.updateDarkMode(isDark)
        }
        setupMode()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first result is checked. Results follow the order of PERMISSION, so index 0 is
        // the read permission. An empty result array counts as not granted.
        if (requestCode == PERMISSIOM_REQUEST_CODE && grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Setup exceptions are caught so that folder creation still runs.
            try {
                ZAndroidSDK.init(this)
                ZAndroidSDK.onPermissionGranted(this)
            } catch (ex: Exception) {

            }
            Utils.creatFolder()
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only this request code with a non-null Intent counts as a finished export, and
        // resultCode is not checked. Other results go to super so fragments still receive theirs.
        if (requestCode == REQUSET_EXPORT_DONE && data != null) {
            checkResultActivity = true
            Log.e("DEBUG", "done")
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        super.onResume()
        if (checkResultActivity) {
            checkResultActivity = false
            // The same steps as a tab switch, ending on collections, and then the presenter is
            // asked for collections again.
            setUpTabIcon(tabIconCurrent, tabTextCurrent, if (isDark) resources.getColor(R.color.color_white) else resources.getColor(R.color.color_grey))
            removeFragment()
            tabIconCurrent = iv_collection
            tabTextCurrent = tv_collection
            setUpTabIcon(tabIconCurrent, tabTextCurrent, resources.getColor(R.color.color_blue))
            presenter.getCollections()
        }
    }

    fun initAds() {
        val rlads = findViewById<RelativeLayout>(R.id.rl_ads)
        Ads.b(this, rlads, object : Ads.OnAdsListener {
            override fun onError() {
                // The ad container is hidden on error and shown when an ad loads or opens.
                rlads.visibility = RelativeLayout.GONE
            }

            override fun onAdLoaded() {
                rlads.visibility = RelativeLayout.VISIBLE
            }

            override fun onAdOpened() {
                rlads.visibility = RelativeLayout.VISIBLE
            }
        })
    }

    fun setupDialog() {
        dialog = ProgressDialog(this)
        // Each choice repeats the tab-switch steps without the current-tab check. Choosing the tab
        // already shown removes its fragment and shows it again.
        choiceDialog = ChoiceDialog(this, object : ChoiceDialog.OnClickDialog {
            override fun onClickMergeVideo() {
                setUpTabIcon(tabIconCurrent, tabTextCurrent, if (isDark) resources.getColor(R.color.color_white) else resources.getColor(R.color.color_grey))
                removeFragment()
                showJoinFragment()
                tabIconCurrent = iv_join_video
                tabTextCurrent = tv_join_video
                setUpTabIcon(tabIconCurrent, tabTextCurrent, resources.getColor(R.color.color_blue))
            }

            override fun onClickTrimVideo() {
                setUpTabIcon(tabIconCurrent, tabTextCurrent, if (isDark) resources.getColor(R.color.color_white) else resources.getColor(R.color.color_grey))
                removeFragment()
                showTrimFragment()
                tabIconCurrent = iv_trim_video
                tabTextCurrent = tv_trim_video
                setUpTabIcon(tabIconCurrent, tabTextCurrent, resources.getColor(R.color.color_blue))
            }

        })
    }

    private fun setupView() {
        initAds()
        setupDialog()
        iv_collection.setOnClickListener(onClickTab)
        iv_join_video.setOnClickListener(onClickTab)
        iv_trim_video.setOnClickListener(onClickTab)
        tv_collection.setOnClickListener(onClickTab)
        tv_join_video.setOnClickListener(onClickTab)
        tv_trim_video.setOnClickListener(onClickTab)
        // Collections is the starting tab. It is added with replace and no back stack entry, so it
        // stays at the bottom under the trim and merge entries.
        tabIconCurrent = iv_collection
        tabTextCurrent = tv_collection
        collectionsFragment = CollectionsFragment.newInstance(presenter, this)
        // This is false unless showDarkMode has already run. Later changes reach the fragment
        // through showDarkMode.
        collectionsFragment.isDark = isDark
        supportFragmentManager.beginTransaction().replace(fragment.id, collectionsFragment).commit()
    }

    private fun setupMode() {
        if (isDark) {
            // All three tabs get the idle colour first, and then the current tab is painted blue
            // over it.
            contraint.setBackgroundColor(resources.getColor(R.color.color_black))
            setUpTabIcon(iv_trim_video, tv_trim_video, resources.getColor(R.color.color_white))
            setUpTabIcon(iv_join_video, tv_join_video, resources.getColor(R.color.color_white))
            setUpTabIcon(iv_collection, tv_collection, resources.getColor(R.color.color_white))
        } else {
            contraint.setBackgroundColor(resources.getColor(R.color.color_white))
            setUpTabIcon(iv_trim_video, tv_trim_video, resources.getColor(R.color.color_grey))
            setUpTabIcon(iv_join_video, tv_join_video, resources.getColor(R.color.color_grey))
            setUpTabIcon(iv_collection, tv_collection, resources.getColor(R.color.color_grey))
        }
        setUpTabIcon(tabIconCurrent, tabTextCurrent, resources.getColor(R.color.color_blue))
    }

    private fun checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Any result other than PERMISSION_GRANTED triggers the request.
            if (Utils.checkPermission(this, PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(PERMISSION, PERMISSIOM_REQUEST_CODE)
            } else {
                try {
                    ZAndroidSDK.init(this)
                    ZAndroidSDK.onPermissionGranted(this)
                } catch (ex: Exception) {

                }
                Utils.creatFolder()
            }
        } else {
            try {
                ZAndroidSDK.init(this)
                ZAndroidSDK.onPermissionGranted(this)
            } catch (ex: Exception) {

            }
            Utils.creatFolder()
        }
    }

    private fun setUpTabIcon(icon: ImageView, text: TextView, color: Int) {
        text.setTextColor(color)
        // SRC_ATOP keeps the icon's shape and alpha and replaces its colour with the given one.
        icon.drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }

    private fun removeFragment() {
        // Only the visible one of trim or merge is removed. popBackStack then undoes its
        // addToBackStack replace, which brings collections back.
        if (trimFragment != null && trimFragment!!.isVisible) {
            supportFragmentManager.beginTransaction().remove(trimFragment!!).commit()
            supportFragmentManager.popBackStack()
        } else if (mergeFragment != null && mergeFragment!!.isVisible) {
            supportFragmentManager.beginTransaction().remove(mergeFragment!!).commit()
            supportFragmentManager.popBackStack()
        }
    }

    private fun showTrimFragment() {
        // The cached list decides the path. When it is null, videos are requested and come back
        // through showVideos. Otherwise the cache is passed only if the fragment's own list is
        // empty, so a reused fragment keeps its list.
        if (trimFragment == null) {
            trimFragment = TrimFragment.newInstance()
        }
        supportFragmentManager.beginTransaction().replace(fragment.id, trimFragment!!).addToBackStack(null).commit()
        trimFragment!!.isDark = isDark
        if (videos == null) {
            presenter.getVideos()
        } else if (trimFragment!!.videos.size == 0) {
            trimFragment!!.showVideos(videos!!)
        }
    }

    // Works like showTrimFragment for the merge tab, with the same cache rule.
    private fun showJoinFragment() {
        if (mergeFragment == null) {
            mergeFragment = MergeFragment.newInstance()
        }
        supportFragmentManager.beginTransaction().replace(fragment.id, mergeFragment!!).addToBackStack(null).commit()
        mergeFragment!!.isDark = isDark
        if (videos == null) {
            presenter.getVideos()
        } else if (mergeFragment!!.videos.isEmpty()) {
            mergeFragment!!.showVideos(videos!!)
        }
    }

    companion object {
        /**
         * Request code checked in onActivityResult to detect a finished export.
         */
        const val REQUSET_EXPORT_DONE = 200
    }
}
