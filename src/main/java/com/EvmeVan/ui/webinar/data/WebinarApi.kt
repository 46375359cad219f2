/*
 * Loads webinars over HTTP and manages the current user's registration for them, with subclasses
 * supplying the headers, URLs and response parsing. getWebinars builds an Observable through
 * createObservable, which fetches the list, filters it, then checks registration for each
 * remaining webinar before emitting it. enroll and unRegister post or delete a registration and
 * keep the local "free_webinar_joind" flag in step. All requests use blocking execute calls, so
 * the subscriber's scheduler decides which thread waits.
 */
package com.EvmeVan.ui.webinar.data

import android.util.Log

import com.EvmeVan.R
import com.EvmeVan.app.LocalStorage
import com.EvmeVan.app.LtgApp
import com.EvmeVan.db.user.User

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.ReplaySubject

import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

abstract class WebinarApi {
    private val client = OkHttpClient()
    protected abstract val headers : Headers
    protected abstract val webinarUrl : String
    protected abstract val registrationUrl : String
    protected abstract fun extractWebinar(response: Response) : List<Webinar>
    protected abstract fun handleRegistration(response: Response, webinar: Webinar)
    /**
     * Implementations read a registration-check response and record the result on the given
     * webinar; nothing is returned.
     */
    protected abstract fun isRegistered(response: Response, webinar: Webinar)

    var webinarsObservable : Observable<List<Webinar>>? = null
    /**
     * The Observable is cached after the first call and rebuilt only when refresh is true or none
     * exists yet.
     */
    fun getWebinars( refresh : Boolean = false) : Observable<List<Webinar>> {
        if( webinarsObservable == null || refresh )
            webinarsObservable = createObservable( webinarUrl, ::extractWebinar)
        return webinarsObservable!!
    }
    /**
     * Uses the cached Observable, so it never forces a refetch.
     */
    fun getRegisteredWebinars() = getWebinars().map {
        it.filter {
            it.isRegistered()
        }
    }

    fun enroll(webinar: Webinar) : Single<Boolean>{
        return Single.create {
            try {
                //todo: make registration type flexible
                val user = User.singleton.get()
                val requestBody =
                    JSONObject().also {
                        it.put("firstName", user.first_name.value)
                        it.put("lastName", user.last_name.value)
                        it.put("email", user.email.value)
                        // A missing area code or number becomes an empty string, so the phone may
                        // be partial or empty.
                        it.put("phone", (user.phone_area_code?.value ?: "")+(user.phone_number?.value ?: ""))
                        it.put("source", "Android")
                    }.toString()
                val body = RequestBody.create(MediaType.parse("application/json"), requestBody)
                val response = client.newCall(
                    Request.Builder().headers(headers)
                        .url(java.lang.String.format(registrationUrl, webinar.id))
                        .post(body)
                        .build()
                ).execute()
                if( response.isSuccessful ) {
                    LocalStorage.getInstance().set("free_webinar_joind", true)
                    handleRegistration(response, webinar)
                    it.onSuccess(true)
                }else{
                    // The error message carries the request URL and the response body.
                    it.onError(Exception(response.request().url().toString()+" "+response.body()?.string()))
                }
            } catch (e: Exception) { it.onError(e) }
        }
    }

    fun unRegister( webinar: Webinar): Single<Boolean> = Single.create {
        val response = client.newCall(Request.Builder()
            .headers(headers)
            .method("DELETE", null)
            .url(java.lang.String.format(registrationUrl, webinar.id)+"/"+webinar.registrantKey)
            .build()).execute()
        if( response.isSuccessful ) {
            //todo: make registration type flexible
            LocalStorage.getInstance().set("free_webinar_joind", false)
            it.onSuccess(true)
        }else{
            it.onError(Exception(response.body()?.string()))
        }
    }

    private fun checkRegistration( webinars: List<Webinar>) : List<Webinar> {
        for (webinar in webinars) {
            // Sends one GET per webinar. A failed check is only logged, and that webinar is still
            // returned unchanged.
            val response = getResponse(java.lang.String.format(registrationUrl, webinar.id))
            if( response.isSuccessful ) {
                isRegistered( response, webinar )
            }else{
                Log.e(webinar.title, " "+response.body()?.string())
            }
        }
        return webinars
    }

    private fun createObservable( url : String, next : (response : Response) -> List<Webinar> ) : Observable<List<Webinar>>{
        // Emits one filtered list and then completes, or emits an error for a failed response or
        // any thrown exception.
        return ReplaySubject.create<List<Webinar>> {
            try {
                val response = getResponse(url)
                if (! response.isSuccessful){
                    it.onError(Exception(response.body()?.string()))
                }else{
                    var webinars = next(response)
                        .filter {
                            // Keeps only webinars whose testName matches the app's test_name
                            // string resource.
                            it.testName == LtgApp.getInstance().getString(R.string.test_name)
                        }
                        .filter { it.webinarType != Webinar.WebinarType.TEST }
                    if( webinars.isNotEmpty() )
                        // groupBy keeps first-seen key order, so this keeps the webinars sharing
                        // the first webinar's joinUrl. For joinUrls A, B, A, it keeps the two A
                        // entries.
                        webinars = webinars.groupBy { it.joinUrl }.values.first()
                    webinars = checkRegistration( webinars )
                    it.onNext(webinars)
                    it.onComplete()
                }
            }catch (e : Exception){
                it.onError(e)
            }
        }
    }

    /**
     * Sends a GET with the subclass headers and blocks until the response arrives.
     */
    private fun getResponse(url: String) =
        client.newCall(
            Request.Builder().headers(headers).get().url(url).build()
        ).execute()

}
