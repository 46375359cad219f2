/*
 * Reads and updates webinars from a GoToWebinar-style REST service for one organizer. Its URLs are
 * built from an overridable API root plus the organizer key, and it supplies an OAuth token
 * header. The overridden parsers either turn a response body into Webinar objects or fill in a
 * Webinar passed to them. extractWebinar maps the upcoming-webinars list, parsing each time slot
 * as a UTC timestamp. isRegistered and handleRegistration store the current user's join URL and
 * registrant key on the webinar.
 */
package com.EvmeVan.ui.webinar.data

import android.annotation.SuppressLint
import android.util.Log
import com.EvmeVan.R
import com.EvmeVan.app.LtgApp
import com.EvmeVan.db.user.User
import com.EvmeVan.ui.webinar.data.Webinar.WebinarTimes
import okhttp3.Headers
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class GoToWebinarApi : WebinarApi() {

    /**
     * The pattern ends in a quoted 'Z', so the zone is fixed to UTC in init rather than read from
     * the string.
     */
    @SuppressLint("SimpleDateFormat")
    var dateFormat: SimpleDateFormat
    private val organizerKey = LtgApp.getInstance().getString(R.string.gotowebinar_organizer_key)

    // The provider's REST root, ending in "/": the system property "ltg.webinar.server" when set (a
    // run on this machine points it at the stand-in), else the provider's host.
    private val apiUrl: String
        get() = System.getProperty(API_URL_PROPERTY, "https://api.getgo.com/G2W/rest/")

    override val webinarUrl: String
        get() = "${apiUrl}organizers/$organizerKey/upcomingWebinars"

    // %s is filled with the webinar key
    override val registrationUrl: String
        get() = "${apiUrl}organizers/$organizerKey/webinars/%s/registrants"

    private val authKey = LtgApp.getInstance().getString(R.string.gotowebinar_auth_key)

    /**
     * Built once at construction, so authKey must stay declared above this property for the token
     * to be set.
     */
    override val headers: Headers =
        Headers.of("Authorization", "OAuth oauth_token=$authKey")

    init {
        dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    }

    override fun extractWebinar(response: Response): List<Webinar> {
        val webinars = mutableListOf<Webinar>()
        // The whole body is read as one JSON array; malformed JSON or a missing field throws
        // JSONException out of the method.
        val listObj = JSONArray(response.body()?.string())

        val list = (0 until listObj.length()).map { listObj.getJSONObject(it) }
        list.forEach {
            webinars += Webinar(
                it.getString("webinarID"),
                it.getString("subject"),
                it.getString("description"),
                times = convertWebinarTimes(it.getJSONArray("times"))
            )
        }
        return webinars
    }

    override fun isRegistered(response: Response, webinar: Webinar) {
        val listObj = JSONArray(response.body()?.string())
        for (i in (0 until listObj.length())) {
            val webinarObj = listObj.getJSONObject(i)
            // Matches on exact email text, and the first match wins because of the break.
            if (webinarObj.getString("email") == User.singleton.get().email.value) {
                webinar.registrantKey = webinarObj.getLong("registrantKey")
                webinar.joinUrl = webinarObj.getString("joinUrl")
                break
            }
        }
        // Counts every registrant, whether or not the user matched; without a match, registrantKey
        // and joinUrl are left unchanged.
        webinar.attendees = listObj.length()
    }

    override fun handleRegistration(response: Response, webinar: Webinar) {
        val resObj = JSONObject(response.body()?.string())
        webinar.joinUrl = resObj.getString("joinUrl")
        webinar.registrantKey = resObj.getLong("registrantKey")
    }

    private fun convertToDate(dateStr: String): Date {
        try {
            return dateFormat.parse(dateStr)!!
        } catch (e: Exception) {
            // A bad timestamp is logged and replaced by the current time, so one bad slot does not
            // stop the whole list from parsing.
            Log.e("javaClass", "GoToWebinar date", e)
        }
        return Date()
    }

    /**
     * Yields one WebinarTimes per entry in array order, and an empty array gives an empty list.
     */
    private fun convertWebinarTimes(jsonArray: JSONArray): MutableList<WebinarTimes> {
        val times = mutableListOf<WebinarTimes>()
        val list =
            (0 until jsonArray.length()).map { jsonArray.getJSONObject(it) }
        list.forEach {
            times.add(
                WebinarTimes(
                    convertToDate(it.getString("startTime")),
                    convertToDate(it.getString("endTime"))
                )
            )
        }
        return times
    }

    companion object {
        /**
         * apiUrl reads this property on every access, so setting it later changes every URL built
         * afterwards.
         */
        const val API_URL_PROPERTY = "ltg.webinar.server"
    }
}
