/*
 * Sends the app's user identity, push token and events to Intercom through the AbsAnalyticsEvent
 * interface. The other methods call into the Intercom SDK, which init sets up with the application
 * instance. identify turns a User into a Registration with email and custom attributes. The inner
 * IntercomEvent collects properties as strings and logs them under its name on send.
 */
package com.EvmeVan.analytics

import com.EvmeVan.app.LtgApp
import com.EvmeVan.db.user.User
import com.EvmeVan.ui.billing.BillingManager
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.identity.Registration
import io.intercom.android.sdk.push.IntercomPushClient
import java.util.Date

class IntercomAnalytics : AbsAnalyticsEvent() {
    override fun init() {
        Intercom.initialize(LtgApp.getInstance(), "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
    }

    override fun updateRefferal(refferal: Map<String, String>?) {

    }

    /**
     * Does nothing for a null user. The area code gets a leading plus when it lacks one, so "972"
     * becomes "+972" and "+972" is kept. A null code stays null, and the phone attribute is then
     * the bare number.
     */
    override fun identify(user: User?, isSignup: Boolean) {
        if (user == null) return

        var areaCode: String? = user.phone_area_code.value
        if (areaCode?.contains("+") == false)
            areaCode = "+" + areaCode

        val registrationParams: Registration = Registration.create().withEmail(user.email.value)
            .withUserAttributes(mapOf(
                    Pair("First Name", user.first_name.value),
                    Pair("Last Name", user.last_name.value),
                    Pair("Phone Number", (areaCode ?: "") + user.phone_number.value),
                    Pair("Address", user.address?.value),
                    Pair("Rate Us", user.is_rate_us.value),
                    Pair("Share", user.is_share.value),
                    if (BillingManager.getInstance().isPremium)
                        Pair("Purchase", BillingManager.getInstance().purchaseSource.toString())
                    else if (!BillingManager.getInstance().isUserRequiredPurchase(user) && TweakManager.instance.isPremiumRequired()) Pair("Purchase", "Old User")
                    else Pair("Purchase", "False")
            ))

        Intercom.client().registerIdentifiedUser(registrationParams)
    }

    override fun registerPush(key: String) {
        IntercomPushClient().sendTokenToIntercom(LtgApp.getInstance(), key);
    }

    override fun flush() {

    }

    override fun newEvent(name: String?): Event? {
        return null
    }


    /**
     * Resets the Intercom client, dropping the user registered by identify.
     */
    override fun clear() {
        Intercom.client().reset()
    }

    /**
     * Properties are kept as strings and reach Intercom only when send logs them under this
     * event's name.
     */
    inner class IntercomEvent(name: String) : Event() {

        init {
            this.name = name
        }

        override fun set(propertyName: String?, propertyValue: Any?): Event {
            return set(propertyName, propertyValue, false)
        }

        /**
         * Stores the value's string form, or null for a null value. alsoSendProfile is ignored, so
         * no profile attribute is set.
         */
        override fun set(propertyName: String?, propertyValue: Any?, alsoSendProfile: Boolean): Event {
            properties.put(propertyName, propertyValue?.toString())
            return this
        }

        /**
         * This and the other increment and profile overloads have no effect and return this, so
         * chained calls still compile and run.
         */
        override fun increment(): Event {
            return this
        }

        override fun increment(name: String?): Event {
            return this
        }

        override fun increment(name: String?, incrementBy: Int): Event {
            return this
        }

        override fun setProfileAttribute(number: Int?, onlyOnce: Boolean): Event {
            return this
        }

        override fun setProfileAttribute(name: String?, number: Int?, onlyOnce: Boolean): Event {
            return this
        }

        override fun setProfileAttribute(date: Date?, onlyOnce: Boolean): Event {
            return this
        }

        override fun setProfileAttribute(name: String?, date: Date?, onlyOnce: Boolean): Event {
            return this
        }

        override fun setProfileAttribute(name: String?, attribute: String?, onlyOnce: Boolean): Event {
            return this
        }

        override fun setProfileAttribute(name: String?, attribute: Boolean?, onlyOnce: Boolean): Event {
            return this
        }

        override fun removeProfileAttribute(name: String?) {

        }

        override fun startTimeEvent() {

        }

        override fun send() {
            Intercom.client().logEvent(name, properties)
        }
    }

}
