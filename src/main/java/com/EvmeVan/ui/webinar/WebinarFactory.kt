package com.EvmeVan.ui.webinar

import com.EvmeVan.ui.webinar.data.GoToWebinarApi

/**
 * Gives the screens the client of the webinar provider the app uses.
 */
object WebinarFactory {
    fun getWebinarApi(): GoToWebinarApi = GoToWebinarApi()
}
