package com.EvmeVan.ui.webinar.data

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.EvmeVan.R
import com.EvmeVan.ui.webinar.WebinarFactory
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * What a webinar row's button does: enrols the user, opens the join link of a class in session,
 * or cancels the enrolment. After an enrolment the listener hears the webinar's position in
 * webinars (-1 when the list does not hold it).
 */
class WebinarItemHandler(private val activity: Activity, val webinars: List<Webinar>, private val enrollListener: EnrollListener) {
    private val webinarApi = WebinarFactory.getWebinarApi()

    interface EnrollListener {
        fun onEnrolled(position: Int)
    }

    /**
     * The registration call fills the webinar's join link and registrant key.
     */
    fun enroll(webinar: Webinar) {
        webinarApi.enroll(webinar)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                webinar.attendees++
                enrollListener.onEnrolled(webinars.indexOf(webinar))
            }, { e -> onError(e) })
    }

    /**
     * Deletes the user's registrant, then forgets the join link; onDone runs after that.
     */
    fun unEnroll(webinar: Webinar, onDone: () -> Unit) {
        webinarApi.unRegister(webinar)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                webinar.registrantKey = null
                webinar.joinUrl = null
                webinar.setRegistered(false)
                webinar.attendees--
                onDone()
            }, { e -> onError(e) })
    }

    fun join(webinar: Webinar) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webinar.joinUrl)))
    }

    private fun onError(e: Throwable) {
        Log.e("Webinar", e.message, e)
        Toast.makeText(activity, R.string.webinar_registration_failed, Toast.LENGTH_LONG).show()
    }
}
