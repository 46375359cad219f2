/*
 * Shows a tutor's profile built from the webinar list that newTutorProfile puts in the intent. The
 * first webinar supplies the tutor image, subtitle, action bar name and optional previous-session
 * video, the first COURSE webinar fills a live class card, and the FREE webinars fill a
 * RecyclerView. TutorAdapter reads the activity's webinars list through a filtering getter, so it
 * sees whatever onCreate loads. Each row is bound through WebinarViewHolder into WebinarItemData
 * with the shared webinarItemHandler, whose enroll callback redraws the whole list.
 */
package com.EvmeVan.ui.webinar

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.EvmeVan.R
import com.EvmeVan.app.LtgActivity
import com.EvmeVan.ui.webinar.data.Webinar
import com.EvmeVan.ui.webinar.data.WebinarItemData
import com.EvmeVan.ui.webinar.data.WebinarItemHandler
import kotlinx.android.synthetic.main.fragment_tutor_webinar_profile.*
import kotlinx.android.synthetic.main.webinar_item.view.*

class TutorWebinarProfileActivity : LtgActivity() {

    // Empty until onCreate replaces it with the intent's list; the rest of onCreate and
    // TutorAdapter read it only after that.
    internal var webinars: List<Webinar> = listOf()
    // Refreshes the webinar list after enrolling
    val webinarItemHandler = WebinarItemHandler(this, webinars.toList(), object : WebinarItemHandler.EnrollListener {
        override fun onEnrolled(position: Int) {
            // The position argument is not used; every row is rebound, and the adapter filters the
            // list afresh as it does so.
            val adapter = webinar_list.adapter
            adapter?.notifyDataSetChanged()
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_tutor_webinar_profile)

        // The webinars[0] lookups below need this list to hold at least one webinar; an empty list
        // throws IndexOutOfBoundsException.
        webinars = intent.getParcelableArrayListExtra(WEBINARS_ARG)

        webinar_list.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
        val adapter = TutorAdapter()
        webinar_list.adapter = adapter
        // Only FREE webinars count here, so a tutor with nothing but COURSE webinars gets no
        // upcoming heading.
        if (adapter.webinars.isEmpty()) {
            upcomingTitle.visibility = View.GONE
        }

        // Fills in the tutor's image and subtitle
        WebinarItemData(webinars[0], WebinarItemData.WebinarItemViews(
                tutorImage = tutorImage,
                tutorSubtitle = tutorSubtitle), null)

        val tutor = webinars[0].tutor
        if (tutor != null) {
            val session_video_url = tutor.session_video_url
            if (session_video_url != null) {
                val session_video_url1 = session_video_url.value
                if (session_video_url1 != null) {
                    // A value of length 0 or 1, such as "x", leaves the previous-webinar button
                    // hidden; a longer value shows it, points it at that URL and changes the
                    // upcoming heading text.
                    if (session_video_url1.length > 1) {
                        previous_webinar_button.visibility = View.VISIBLE
                        previous_title.visibility = View.VISIBLE
                        previous_webinar_button.setOnClickListener(PreviousWebinarClickListener(session_video_url1, this))
                        upcomingTitle.text = getString(R.string.join_free_class)
                    }
                }
            }
        }

        // Only the first COURSE webinar in the list is shown; any later ones are ignored here.
        val courseWebinar = webinars.firstOrNull { it.webinarType == Webinar.WebinarType.COURSE }
        courseWebinar?.let {
            live_class_title.visibility = View.VISIBLE
            liveClass.visibility = View.VISIBLE
            className.setText(it.title)
            // Both dates go through the shared Webinar.dateFormat and are joined as "start - end".
            classDescritpion.setText("${Webinar.dateFormat.format(it.startDate)} - ${Webinar.dateFormat.format(it.endDate)}")
            liveClass.setOnClickListener(LiveClassClickListener())
        }

        webinars[0].tutor?.let {
            actionBar?.title = "${it.first_name.value} ${it.last_name.value}"
        }

        tutorSubtitle.requestFocus()
    }

    companion object {
        private var WEBINARS_ARG = "webinars_arg"

        @JvmStatic
        fun newTutorProfile(context: Context, webinars: List<Webinar>) : Intent {
            val tutorActivity = Intent(context, TutorWebinarProfileActivity::class.java)
            // putParcelableArrayListExtra takes an ArrayList, so the list is copied into one;
            // onCreate reads it back under the same key.
            tutorActivity.putParcelableArrayListExtra(WEBINARS_ARG, ArrayList(webinars))
            return tutorActivity
        }
    }

    inner class TutorAdapter : RecyclerView.Adapter<WebinarViewHolder>() {
        /**
         * Recomputed on every access, so getItemCount and onBindViewHolder both filter the
         * activity's current list and stay in step with each other.
         */
        internal val webinars : List<Webinar>
            get() = this@TutorWebinarProfileActivity.webinars
                .filter { it.webinarType == Webinar.WebinarType.FREE }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WebinarViewHolder {
            return WebinarViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.webinar_item, parent, false))
        }

        override fun onBindViewHolder(holder: WebinarViewHolder, position: Int) {
            holder?.bind(webinars[position])
        }

        override fun getItemCount(): Int {
            return webinars.size
        }
    }

    inner class WebinarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(webinar: Webinar) {
            val webinar_title = itemView.webinar_title
            val date = itemView.date
            val left_seats = itemView.left_seats
            val enroll_button = itemView.enroll
            // The title view is passed in as the color view, and enroll taps go to the activity's
            // shared handler.
            WebinarItemData(webinar = webinar, views = WebinarItemData.WebinarItemViews(enroll_button = enroll_button,
                    date = date,
                    color = webinar_title,
                    left_seats = left_seats), webinarItemHandler = webinarItemHandler)
        }
    }
}
