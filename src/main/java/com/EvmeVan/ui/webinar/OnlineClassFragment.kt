/*
 * Shows a page of live courses in a MyCustomWebView with JavaScript enabled, choosing the page
 * from the test_name string resource. The host calls startHandler to reload the page, and calls
 * canGoBack and goBack to send Back through the web view's history.
 */
package com.EvmeVan.ui.webinar

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import com.EvmeVan.R
import com.EvmeVan.ui.webinar.data.Webinar
import com.EvmeVan.ui.webinar.view.MyCustomWebView

class OnlineClassFragment : Fragment() {
  private var courses: List<Webinar> = listOf()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
  {
    return inflater?.inflate(R.layout.fragment_online_class, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    getView()!!.findViewById<MyCustomWebView>(R.id.onlineClassesList_web_view).settings.javaScriptEnabled = true
    // A plain WebViewClient keeps link navigation inside this web view instead of handing it to
    // another app.
    getView()!!.findViewById<MyCustomWebView>(R.id.onlineClassesList_web_view).webViewClient = WebViewClient()
    var url = "https://www.examprep.example/gre-live-courses-schedule"
    // The value is lowercased before the comparison, so "GMAT" also matches; any other value keeps
    // the default page.
    if (getString(R.string.test_name).toLowerCase() == "gmat") {
      url = "https://www.examprep.example/gmat-live-courses"
    }
    getView()!!.findViewById<MyCustomWebView>(R.id.onlineClassesList_web_view).loadUrl(url)
  }

  /**
   * Called when the course tab is selected: reloads the page shown, so the schedule is current.
   */
  fun startHandler() {
    view?.findViewById<MyCustomWebView>(R.id.onlineClassesList_web_view)?.reload()
  }

  /**
   * Back steps through the pages opened inside the web view before it leaves the screen.
   */
  fun canGoBack(): Boolean = view?.findViewById<MyCustomWebView>(R.id.onlineClassesList_web_view)?.canGoBack() == true

  /**
   * Steps back one page, and does nothing when the view or the web view is missing.
   */
  fun goBack() {
    view?.findViewById<MyCustomWebView>(R.id.onlineClassesList_web_view)?.goBack()
  }
}
