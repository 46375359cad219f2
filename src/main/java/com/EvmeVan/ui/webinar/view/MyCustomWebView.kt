package com.EvmeVan.ui.webinar.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The web view of the online-class page.
 */
class MyCustomWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs)
