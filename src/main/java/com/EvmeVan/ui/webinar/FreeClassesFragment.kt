/*
 * Fetches webinars through the hosting WebinarActivity's API on an IO thread, keeps only FREE
 * ones, and shows them in a WebinarLayout on the main thread. If nothing is left after filtering,
 * or the request fails, the progress layout is hidden and the error layout is shown. Once the list
 * is shown, each enrollment reported by the item handler sends an analytics event and redraws the
 * list. The host must be a WebinarActivity, because activity is cast to it both when loading and
 * when reporting an enrollment.
 */
package com.EvmeVan.ui.webinar

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.EvmeVan.R
import com.EvmeVan.analytics.AnalyticsEvent
import com.EvmeVan.ui.webinar.data.Webinar
import com.EvmeVan.ui.webinar.data.WebinarItemHandler
import com.EvmeVan.ui.webinar.view.WebinarLayout
import com.EvmeVan.util.LtgUtilities
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.TimeZone

class FreeClassesFragment : Fragment() {

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_free_class, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val webinarApi = (activity as WebinarActivity).webinarApi
    // The request runs on the IO scheduler and results arrive on the main thread, because both
    // result paths change views.
    webinarApi.getWebinars(true)
      .subscribeOn(Schedulers.io())
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({ result: List<Webinar> ->
        val filtered = result.filter { it.webinarType == Webinar.WebinarType.FREE }
        // An empty filtered list is treated like a failure; for example, three webinars with none
        // of type FREE shows the error layout.
        if (filtered.isNotEmpty()) {
          // The response can arrive after the fragment's view is destroyed, when getView() no
          // longer returns this layout.
          if (getView() != null) {
            setWebinars(filtered)
          }
        } else {
          setError()
        }
      }, { e ->
        setError()
        Log.e("Webinar", e?.message, e)
      })
  }

  /**
   * Does nothing once the view is gone. The ?. on each lookup skips a layout that lacks either
   * view.
   */
  private fun setError() {
    if (getView() != null) {
      getView()!!.findViewById<FrameLayout>(R.id.progress_layout)?.visibility = View.GONE
      getView()!!.findViewById<LinearLayout>(R.id.webinar_error)?.visibility = View.VISIBLE
    }
  }

  /**
   * Expects a live view, which the caller checks. The enroll callback reads webinars[position]
   * from the layout, so it relies on the layout still holding the list passed here.
   */
  private fun setWebinars(webinars: List<Webinar>) {
    getView()!!.findViewById<FrameLayout>(R.id.progress_layout).visibility = View.GONE
    getView()!!.findViewById<LinearLayout>(R.id.webinar_error).visibility = View.GONE

    getView()!!.findViewById<WebinarLayout>(R.id.webinar_layout).update(webinars)

    getView()!!.findViewById<WebinarLayout>(R.id.webinar_layout).webinarItemHandler = WebinarItemHandler(
      activity!!, webinars, object : WebinarItemHandler.EnrollListener {
        override fun onEnrolled(position: Int) {
          // The reply can arrive after the fragment's view is destroyed.
          if (getView() == null) return
          val webinar = getView()!!.findViewById<WebinarLayout>(R.id.webinar_layout).webinars[position]
          AnalyticsEvent("Enroll To Class")
            .set("Name", webinar.title)
            .set("Date", "${Webinar.dateFormat.format(webinar.startDate)} ${Webinar.timeFormat.format(webinar.startDate)} " +
                LtgUtilities.getAbbreviation(TimeZone.getDefault().displayName))
            .set("Source", (activity as WebinarActivity).source)
            .send()
          // Redraws every row after an enrollment.
          getView()!!.findViewById<WebinarLayout>(R.id.webinar_layout).adapter.notifyDataSetChanged()
        }
      })
  }
}
