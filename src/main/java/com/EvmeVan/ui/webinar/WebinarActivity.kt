/*
 * Hosts three pages (tutor webinars, free classes and online courses) in a pager with swiping
 * turned off, so action bar tabs are the only way to move between them. Tab order, pager positions
 * and the TAB constants all use 0, 1 and 2, and the shown position survives recreation through
 * SELECTED_TAB_ARG. The course page's fragment is kept in coursesFragment, so selecting its tab
 * can start its handler and the back key reaches it first. Destroying the activity schedules a
 * webinar local notification.
 */
package com.EvmeVan.ui.webinar

import android.app.ActionBar
import android.app.FragmentTransaction
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.view.ViewGroup

import com.EvmeVan.R
import com.EvmeVan.app.LtgActivity
import com.EvmeVan.db.user.UserNotification
import com.EvmeVan.notifications.LtgLocalNotification
import com.EvmeVan.ui.webinar.data.GoToWebinarApi
import kotlinx.android.synthetic.main.activity_webinar.*

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class WebinarActivity : LtgActivity(), ActionBar.TabListener{

    internal val webinarApi: GoToWebinarApi = WebinarFactory.getWebinarApi()
    var coursesFragment: OnlineClassFragment? = null
    /**
     * Taken from the intent's SOURCE_ARG extra, falling back to SOURCE_HAMBURGER when that extra
     * is absent.
     */
    lateinit var source : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webinar)

        // Defaults to the free classes tab (1) when the intent carries no tab.
        var selected_tab = intent.getIntExtra(SELECTED_TAB_ARG, FREE_WEBINAR_TAB)

        // A saved bundle takes priority over the intent, so after recreation the page last shown
        // comes back, not the one first requested.
        if (savedInstanceState != null)
            selected_tab = savedInstanceState!!.getInt(SELECTED_TAB_ARG)

        source = intent.getStringExtra(SOURCE_ARG) ?: SOURCE_HAMBURGER

        webinar_pager.setPagingEnabled(false)
        webinar_pager.adapter = object : FragmentPagerAdapter(getSupportFragmentManager()) {
            // Any position other than 0 or 1 yields a new course fragment, which is also recorded
            // in coursesFragment.
            override fun getItem(position: Int): Fragment = when(position) {
                TUTOR_WEBINAR_TAB -> TutorWebinarFragment()
                FREE_WEBINAR_TAB -> FreeClassesFragment()
                else -> {coursesFragment = OnlineClassFragment(); coursesFragment as OnlineClassFragment}
            };

            // Restored fragments skip getItem, so the course fragment is also kept from here.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val item = super.instantiateItem(container, position)
                if (item is OnlineClassFragment) coursesFragment = item
                return item
            }

            override fun getCount(): Int = 3;

        };

        val bar = getActionBar()
        if (bar != null) {
            bar.setTitle(this.getString(R.string.online_class))
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS)
            bar.setStackedBackgroundDrawable(ColorDrawable(getResources().getColor(R.color.darken)))
            // Tabs are added in pager order, so each tab's position is the page that onTabSelected
            // moves the pager to.
            bar.addTab(bar.newTab().setText(R.string.tutor_webinar).setTabListener(this))
            bar.addTab(bar.newTab().setText(R.string.free_class).setTabListener(this))
            bar.addTab(bar.newTab().setText(R.string.online_course).setTabListener(this))
            bar.selectTab(actionBar?.getTabAt(selected_tab))
        }
        messageButton.setOnClickListener(MessageButtonClickListener())
    }

    override fun onDestroy() {
        super.onDestroy()
        // onDestroy also runs when the system recreates the activity for a configuration change,
        // so the notification is scheduled then as well.
        LtgLocalNotification.getInstance().schedule(UserNotification.NotificationType.Webinar)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The pager page equals the selected tab's position because onTabSelected sets it.
        outState.putInt(SELECTED_TAB_ARG, webinar_pager.currentItem)
    }

    override fun onTabReselected(tab: ActionBar.Tab?, ft: FragmentTransaction?) {

    }

    override fun onTabUnselected(tab: ActionBar.Tab?, ft: FragmentTransaction?) {

    }

    override fun onTabSelected(tab: ActionBar.Tab, ft: FragmentTransaction?) {
        webinar_pager.currentItem = tab.position
        // Selecting the course tab does nothing further until its fragment has been created.
        if (tab.position == ONLINE_COURSE_TAB && coursesFragment != null)
            coursesFragment?.startHandler()
    }

    override fun onBackPressed() {
        // The course fragment gets the back key first; the default back handling runs only when
        // canGoBack is not true, including when there is no fragment.
        if (coursesFragment?.canGoBack() == true)
            coursesFragment?.goBack()
        else
            super.onBackPressed()
    }

    companion object {
        @JvmField
        val WEBINAR_NOTIFICATION = "webinar_notification"
        private var SELECTED_TAB_ARG = "selected_tab"

        private var SOURCE_ARG = "source"
        @JvmStatic
        var SOURCE_BANNER: String = "Banner"
            private set
        @JvmStatic
        var SOURCE_HAMBURGER: String = "Hamburger"
            private set

        @JvmField
        var WEBINAR_NOTIFICATION_EARLY: String = "webinar_notification_early"

        @JvmStatic
        fun newInstance(context: Context, tab : Int = WebinarActivity.FREE_WEBINAR_TAB, source : String): Intent {
            val intent = Intent(context, WebinarActivity::class.java)
            intent.putExtra(SELECTED_TAB_ARG, tab)
            intent.putExtra(SOURCE_ARG, source)
            return intent
        }

        /**
         * These indices match the pager's getItem positions and the order of the addTab calls in
         * onCreate.
         */
        @JvmStatic
        val TUTOR_WEBINAR_TAB = 0
        @JvmStatic
        var FREE_WEBINAR_TAB = 1
            private set
        @JvmStatic
        var ONLINE_COURSE_TAB = 2
            private set
    }
}
