/*
 * Holds Mixpanel tweaks, values that can be changed remotely and fall back to local defaults, and
 * exposes each through a getter on one shared instance. The tweaks are created in the companion
 * object when the class is first loaded. Several defaults are read from LtgApp resources, so the
 * application instance must exist by then. The small nested objects name the integer codes some
 * tweaks take as values.
 */
package com.EvmeVan.analytics

import com.EvmeVan.R
import com.EvmeVan.app.LtgApp
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.mixpanel.android.mpmetrics.Tweak
import java.util.Date

class TweakManager private constructor() {
    /**
     * Calls four getters and discards their results, so its only effect is the Tweak.get calls
     * themselves.
     */
    fun refresh() {
        getSchoolMatcherOrder()
        getLockIndex()
        isPremiumRequired()
        isOnlineCourseOffered()
    }

    object UnlockSnakeStates {
        val LOCK_ALL = 0
        var UNLOCK_ELEMENT_ONLY = 1
        var UNLOCK_ALL = 2
    }

    object SchoolMatcherOrder {
        val A = 1
        val B = 1
        val C = 1
    }

    object InAppOfferType {
        @JvmField val WEB_OFFER = 0
        @JvmField val MOBILE_ONLY = 1
        @JvmField var MOBILE_PACKAGES = 2
    }

    companion object {
        val UNLOCK_SNAKE = "Snake_elements_unlock"
        /**
         * Defaults to LOCK_ALL, which is 0.
         */
        private val unlockTheSnakeTweak: Tweak<Int> = MixpanelAPI.intTweak(UNLOCK_SNAKE, UnlockSnakeStates.LOCK_ALL)
        val SM_ORDER = "sm_ordr"
        private val smOrder: Tweak<Int> = MixpanelAPI.intTweak(SM_ORDER, LtgApp.getInstance().getResources().getInteger(R.integer.property_school_matcher_order))
        val PREMIUM_REQUIRED = "In_App_Activated"
        private val premiumRequired: Tweak<Boolean> =
            MixpanelAPI.booleanTweak(
                PREMIUM_REQUIRED,
                LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_premium)
            )
        val LOCK_INDEX = "In_App_Lock_Index"
        /**
         * The lock index falls back to 4 when no remote value is set.
         */
        private val lockIndex: Tweak<Int> = MixpanelAPI.intTweak(
            LOCK_INDEX, 4
        )
        val IN_APP_OFFER = "In_App_Offer"
        private val inAppOffer: Tweak<Int> =
            MixpanelAPI.intTweak(IN_APP_OFFER, InAppOfferType.MOBILE_PACKAGES)

        val IN_APP_ACTIVATION = "In_App_Lock_Date_Activation"
        private val inAppActivation: Tweak<String> = MixpanelAPI.stringTweak(
            IN_APP_ACTIVATION,
            LtgApp.getInstance().getString(R.string.ltg_property_date_activation)
        )

        val ONLINE_COURSE= "session_display"

        private val onlineCourse: Tweak<Boolean> = MixpanelAPI.booleanTweak(ONLINE_COURSE, false)

        val WEBINAR_NOTIFICATION= "live_class_notifications_interval"

        private val webinarNotification: Tweak<String> = MixpanelAPI.stringTweak(WEBINAR_NOTIFICATION, "")
        /**
         * Single shared instance; with the private constructor, instance is the only way to reach
         * the getters.
         */
        val _instance = TweakManager()

        @JvmStatic
        val instance: TweakManager
            get() = _instance
    }

    fun getUnlockTheSnakeTweak(): Int {
        return unlockTheSnakeTweak.get()
    }


    fun getSchoolMatcherOrder(): Int {
        return smOrder.get()
    }

    fun isPremiumRequired(): Boolean {
        return premiumRequired.get()
    }

    fun getLockIndex(): Int {
        return lockIndex.get()
    }

    fun getInAppOffer(): Int {
        // always the mobile packages offer; the tweak value is not read
        return InAppOfferType.MOBILE_PACKAGES
    }

    /**
     * Reads the tweak string as milliseconds since the epoch, so "1000" gives one second after it.
     * A non-numeric value makes toLong throw NumberFormatException.
     */
    fun getInAppActivationDate(): Date {
        return Date(inAppActivation.get().toLong())
    }

    fun isOnlineCourseOffered(): Boolean {
        return onlineCourse.get()
    }

    fun getWebinarNotification(): String {
        return webinarNotification.get()
    }


}
