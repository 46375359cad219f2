/*
 * Shows one purchasable package as a card: assigning packageOffer fills the price and title views
 * and turns the offer's metadata JSON into an ordered list of bullet rows in a RecyclerView. The
 * layout is inflated once at construction, and each later assignment re-runs update against those
 * same view ids. Every metadata entry other than "metadata" holds one bullet encoded as a JSON
 * string.
 */
package com.EvmeVan.ui.billing.view

import android.content.Context
import android.support.v7.widget.CardView
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.Log
import android.widget.TextView
import com.EvmeVan.R
import com.EvmeVan.ui.billing.BulletDescription
import com.EvmeVan.ui.billing.BulletsDescriptionRecyclerViewAdapter
import com.EvmeVan.ui.billing.PackageOffer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.jvm.JvmOverloads

class PackageCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        CardView(context, attrs, defStyleAttr) {


    /**
     * Setting this always calls update; setting null leaves the current texts and list unchanged.
     */
    var packageOffer: PackageOffer? = null
        set(value) {
            field = value
            update()
        }


    var mAdapter: BulletsDescriptionRecyclerViewAdapter? = null

    init {
        inflate(context, R.layout.view_package_card, this)
    }


    private fun update() {
        val packageOffer = packageOffer ?: return

        val priceTv: TextView = findViewById(R.id.price)
        priceTv.text = packageOffer.price

        val titleTv: TextView = findViewById(R.id.title)
        titleTv.text = packageOffer.title

        val modMetaItems = arrayListOf<BulletDescription>()

        val metaJsonObj: JsonObject? = packageOffer.metaJsonObj

        if (metaJsonObj != null) {
            try {
                // Bullets are read only when a string "metadata" key exists; without it the list
                // stays empty, but an empty adapter is still attached below.
                val metadata = metaJsonObj.get("metadata")?.asString
                if (metadata != null) {
                    val parser = JsonParser()
                    val entries = metaJsonObj.entrySet()
                    for ((key, rawData) in entries) {
                        val str = rawData.asString
                        println(key + " = " + str)

                        if (key == "metadata") continue

                        // every other entry holds a bullet as a JSON string
                        val json1 = parser.parse(str)
                        // For example, {"order":2,"value":"true","title":"Wi-Fi"} gives a bullet
                        // with flag true, empty text, title Wi-Fi and order 2.
                        val jo1 = json1.asJsonObject
                        val order = jo1.get("order").asInt
                        val value = jo1.get("value").asString

                        val bFlag: Boolean
                        var sVal = ""

                        // The literal strings "true" and "false" set the flag and leave the text
                        // empty; any other value, such as "5 GB", keeps the flag false and becomes
                        // the text.
                        if (value == "true") {
                            bFlag = true
                        } else if (value == "false") {
                            bFlag = false
                        } else {
                            bFlag = false
                            sVal = value
                        }

                        val item = BulletDescription(bFlag, sVal, jo1.get("title").asString, order, packageOffer.productId)
                        modMetaItems.add(item)
                    }
                }
            } catch (e: Exception) {
                // A malformed entry ends the loop early, but bullets added before it are still
                // shown.
                Log.d("BillingActivity", "no metadata for plan " + id)
            }

            // Sorting puts the lowest order first, whatever order the JSON entries arrived in.
            if (modMetaItems.size > 1) {
                modMetaItems.sortBy { b -> b.order }
            }

            // A new adapter replaces the previous one on every update.
            mAdapter = BulletsDescriptionRecyclerViewAdapter(modMetaItems)
            val mLayoutManager = LinearLayoutManager(context)

            val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            findViewById<RecyclerView>(R.id.bullets_descritption).addItemDecoration(dividerItemDecoration)

            findViewById<RecyclerView>(R.id.bullets_descritption).layoutManager = mLayoutManager
            findViewById<RecyclerView>(R.id.bullets_descritption).itemAnimator = DefaultItemAnimator()
            findViewById<RecyclerView>(R.id.bullets_descritption).adapter = mAdapter
        }
    }
}
