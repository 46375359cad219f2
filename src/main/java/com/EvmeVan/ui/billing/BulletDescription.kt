/*
 * Holds one bullet line of a billing package: a check flag, an optional text value, the line's
 * text, its order and its product id. toMap turns it into a string-keyed map.
 */
package com.EvmeVan.ui.billing

class BulletDescription {

    var check: Boolean? = null
    var valueCheck: String? = null
    var content: String? = null
    var order: Int? = null
    var productId: String? = null

    constructor(){

    }

    constructor(check: Boolean, valueCheck: String, content: String,order: Int, productId: String){
        this.check = check
        this.valueCheck = valueCheck
        this.content = content
        this.order = order
        this.productId = productId
    }

    /**
     * Every field must be set first, because each !! throws NullPointerException on a null field,
     * as after the empty constructor.
     */
    fun toMap(): Map<String, Any> {
        val result = HashMap<String, Any>()
        result.put("check", check!!)
        result.put("valueCheck", valueCheck!!)
        result.put("content", content!!)
        result.put("order", order!!)
        result.put("productId", productId!!)

        return result
    }
}
