package com.EvmeVan.ui.webinar.data

import android.net.Uri
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.EvmeVan.R
import com.EvmeVan.util.LtgUtilities
import com.facebook.drawee.view.SimpleDraweeView
import java.util.TimeZone

/**
 * Fills the given views of a webinar row (any may be left out) from the webinar when built: the
 * tutor's image and the tutor part of the description, the title coloured by the user's
 * enrolment, the start in the user's time zone, the seats left and the enrol/cancel/join button.
 */
class WebinarItemData(val webinar: Webinar, val views: WebinarItemViews, val webinarItemHandler: WebinarItemHandler?) {

    class WebinarItemViews(
        val tutorImage: SimpleDraweeView? = null,
        val tutorSubtitle: TextView? = null,
        val enroll_button: Button? = null,
        val date: TextView? = null,
        val color: TextView? = null,
        val left_seats: TextView? = null)

    init {
        bind()
    }

    private fun bind() {
        val avatar = webinar.tutor?.avatar?.value
        if (!TextUtils.isEmpty(avatar)) {
            views.tutorImage?.setImageURI(Uri.parse(avatar))
        }
        // The description holds the tutor's part between the prefix and the suffix.
        views.tutorSubtitle?.text = webinar.description?.substringAfter(webinar.prefix)?.substringBefore(webinar.suffix)?.trim()

        views.color?.let {
            it.text = webinar.title
            it.setTextColor(ContextCompat.getColor(it.context,
                if (webinar.isRegistered()) R.color.webinar_enrolled else R.color.webinar_not_enrolled))
        }
        views.date?.text = "${Webinar.dateFormat.format(webinar.startDate)} ${Webinar.timeFormat.format(webinar.startDate)} " +
            LtgUtilities.getAbbreviation(TimeZone.getDefault().displayName)
        views.left_seats?.let {
            it.text = it.context.getString(R.string.webinar_seats_left, Math.max(0, webinar.getSeatsLeft()))
        }

        val button = views.enroll_button ?: return
        val handler = webinarItemHandler
        button.visibility = if (handler == null) View.GONE else View.VISIBLE
        // The button remembers its webinar, so a reply that comes after the row shows another
        // webinar leaves it alone.
        button.tag = webinar
        when {
            webinar.inSession -> setButton(button, R.string.webinar_join, R.color.webinar_join)
            webinar.isRegistered() -> setButton(button, R.string.webinar_unenroll, R.color.webinar_unenroll)
            else -> setButton(button, R.string.webinar_enroll, R.color.webinar_enroll)
        }
        button.setOnClickListener {
            when {
                webinar.inSession -> handler?.join(webinar)
                webinar.isRegistered() -> handler?.unEnroll(webinar) { if (button.tag === webinar) bind() }
                else -> handler?.enroll(webinar)
            }
        }
    }

    private fun setButton(button: Button, text: Int, color: Int) {
        button.setText(text)
        button.setBackgroundColor(ContextCompat.getColor(button.context, color))
    }
}
