/*
 * Describes one purchasable package as display strings plus its product id and optional JSON
 * metadata. The secondary constructors take Android string resource ids and resolve them through
 * the LtgApp instance, so that instance must exist before they are called.
 */
package com.EvmeVan.ui.billing

import com.EvmeVan.app.LtgApp
import com.google.gson.JsonObject

data class PackageOffer(
    val price: String,
    val title: String,
    val discount: String?,
    val description: String,
    val productId: String,
    val metaJsonObj: JsonObject?
) {
    /**
     * All four texts, price included, come from resource ids. The product id is stored as its
     * toString() text.
     */
    constructor(
        price: Int,
        title: Int,
        discount: Int,
        description: Int,
        productId: BillingManager.ProductId,
        metaJsonObj: JsonObject?
    ) : this(
        string(price),
        string(title),
        string(discount),
        string(description),
        productId.toString(),
        metaJsonObj
    )

    /**
     * Same as above, except that the price is already given as text.
     */
    constructor(
        price: String,
        title: Int,
        discount: Int,
        description: Int,
        productId: BillingManager.ProductId,
        metaJsonObj: JsonObject?
    ) : this(
        price,
        string(title),
        string(discount),
        string(description),
        productId.toString(),
        metaJsonObj
    )

    companion object {
        // Uses the app singleton's getString, so an unknown id throws Resources.NotFoundException.
        private fun string(res: Int): String = LtgApp.getInstance().getString(res)
    }
}
