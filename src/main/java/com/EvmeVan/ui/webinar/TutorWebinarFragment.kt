/*
 * Shows an instructors page in a WebView, choosing the page from the test_name resource. A
 * progress overlay is shown when each page starts loading and hidden when it finishes. An inner
 * adapter shows one row per tutor, binding that tutor's chosen webinar together with one shared
 * WebinarItemHandler, which is built lazily from every tutor's webinars.
 */
package com.EvmeVan.ui.webinar

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.EvmeVan.R
import com.EvmeVan.ui.webinar.data.Webinar
import com.EvmeVan.ui.webinar.data.WebinarItemHandler
import com.EvmeVan.ui.webinar.view.WebinarTutorViewHolder

class TutorWebinarFragment : Fragment() {
  /**
   * Each inner list holds one tutor's webinars. Each list must be non-empty, because getWebinar
   * falls back to first(), which throws on an empty list.
   */
  var tutors: List<List<Webinar>> = listOf()
  /**
   * Built on first use from the flattened tutors, so it keeps the list as it is at that moment;
   * reassigning tutors later does not change it. The fragment must be attached to an activity at
   * that point. Its enroll callback does nothing.
   */
  private val webinarItemHandler by lazy {
    WebinarItemHandler(activity!!, tutors.flatten(), object : WebinarItemHandler.EnrollListener {
      override fun onEnrolled(position: Int) {
      }
    })
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_webinar_tutor, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    getView()!!.findViewById<WebView>(R.id.webinarInstructorsList_web_view).settings.javaScriptEnabled = true
    getView()!!.findViewById<WebView>(R.id.webinarInstructorsList_web_view).run {
      settings.apply {
        javaScriptEnabled = true
        // Together with useWideViewPort, this fits a wide page to the screen width.
        loadWithOverviewMode = true
        useWideViewPort = true
        allowFileAccess = true
        allowContentAccess = true
        allowFileAccessFromFileURLs = true
        allowUniversalAccessFromFileURLs = true
        domStorageEnabled = true
      }
    }

    getView()!!.findViewById<WebView>(R.id.webinarInstructorsList_web_view).webViewClient = object: WebViewClient() {
      override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // Changes visibility only when the layout contains progress_layout.
        if (getView()!!.findViewById<FrameLayout>(R.id.progress_layout) != null) {
          getView()!!.findViewById<FrameLayout>(R.id.progress_layout).visibility = View.GONE
        }
      }

      override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        if (getView()!!.findViewById<FrameLayout>(R.id.progress_layout) != null) {
          getView()!!.findViewById<FrameLayout>(R.id.progress_layout).visibility = View.VISIBLE
        }
      }
    }

    var url = "https://www.examprep.example/gre-instructors"
    // Same case-insensitive choice of page as in OnlineClassFragment; any value other than gmat
    // keeps the GRE page.
    if (getString(R.string.test_name).toLowerCase() == "gmat") {
      url = "https://www.examprep.example/instructors"
    }

    getView()!!.findViewById<WebView>(R.id.webinarInstructorsList_web_view).loadUrl(url)
  }

  inner class TutorWebinarAdapter : RecyclerView.Adapter<WebinarTutorViewHolder>() {
    override fun onBindViewHolder(holder: WebinarTutorViewHolder, position: Int) {
      val webinar = getWebinar(position)
      // A course-type webinar is bound as null, so its row shows only the tutor and the handler.
      holder?.bind(
        if (webinar.webinarType != Webinar.WebinarType.COURSE) webinar else null,
        webinar.tutor,
        webinarItemHandler)

      // The listener receives this adapter and the webinar chosen for the row, which can be a
      // course when the tutor has nothing else.
      holder?.itemView?.setOnClickListener(OnWebinarClickListener(this, webinar))
    }

    /**
     * Counts tutors, not webinars.
     */
    override fun getItemCount() = tutors.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
      = WebinarTutorViewHolder.newInstance(parent)

    // Prefers the tutor's first non-course webinar, falling back to the first one
    private fun getWebinar(position: Int): Webinar {
      // For a tutor with [COURSE, FREE, COURSE] this returns the FREE webinar. With only COURSE
      // entries it returns the first one, which onBindViewHolder then binds as null.
      return tutors[position].firstOrNull { it.webinarType != Webinar.WebinarType.COURSE} ?: tutors[position].first()
    }
  }
}
