package com.EvmeVan.ui.webinar

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import com.EvmeVan.R
import com.EvmeVan.ui.webinar.data.Webinar

/**
 * The message button of the webinar screen: an email to the team, through the user's mail app.
 */
class MessageButtonClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "text/plain"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(v.context.getString(R.string.webinar_message_email)))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, v.context.getString(R.string.online_class))
        v.context.startActivity(Intent.createChooser(emailIntent, v.context.getString(R.string.webinar_message)))
    }
}

/**
 * A tutor row: opens the webinar profile of the row's tutor with the row's webinar.
 */
class OnWebinarClickListener(adapter: RecyclerView.Adapter<*>, private val webinar: Webinar) : View.OnClickListener {
    override fun onClick(v: View) {
        v.context.startActivity(TutorWebinarProfileActivity.newTutorProfile(v.context, listOf(webinar)))
    }
}

/**
 * Plays the recording of the tutor's previous session in the app that opens its link.
 */
class PreviousWebinarClickListener(private val url: String, private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

/**
 * The live class of a tutor profile: opens the online-course tab of the webinar screen.
 */
class LiveClassClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        v.context.startActivity(WebinarActivity.newInstance(v.context, WebinarActivity.ONLINE_COURSE_TAB, SOURCE_TUTOR_PROFILE))
    }

    companion object {
        const val SOURCE_TUTOR_PROFILE = "Tutor Profile"
    }
}
