/*
 * Shows package offers as a horizontal, snapping list of cards. Each tap on a card starts a
 * purchase of that card's product. Assigning packages replaces the whole list and refreshes the
 * adapter. The inner adapter and holders read the outer packages field directly at bind and click
 * time, so they always see the latest list.
 */
package com.EvmeVan.ui.billing

import android.app.Activity
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.EvmeVan.R
import com.EvmeVan.ui.billing.view.PackageCardView
import com.EvmeVan.ui.view.GravitySnapHelper

class PackagesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * It is a val assigned only in init, which runs before any outside code can set packages.
     */
    private val packagesAdapter: PackagesAdapter

    var packages: List<PackageOffer> = emptyList()
        set(value) {
            // The field is stored before the notification, so the adapter's rebinds read the new
            // list.
            field = value
            packagesAdapter.notifyDataSetChanged()
        }

    /**
     * The emptyList() initializer writes the field without calling the setter, so the adapter is
     * not touched before this block creates it.
     */
    init {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        packagesAdapter = PackagesAdapter()
        adapter = packagesAdapter

        // A GravitySnapHelper with Gravity.START is attached to this view to snap its scrolling.
        val snapHelper = GravitySnapHelper(Gravity.START, false)
        snapHelper.attachToRecyclerView(this)
    }

    inner class PackagesAdapter : RecyclerView.Adapter<PackageViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): PackageViewHolder {
            val inflater = LayoutInflater.from(parent?.context)
            val cloudView = inflater.inflate(R.layout.view_holder_package, parent, false)
            return PackageViewHolder(cloudView)
        }

        override fun onBindViewHolder(holder: PackageViewHolder?, position: Int) {
            holder?.bind(packages[position])
        }

        override fun getItemCount(): Int {
            return packages.size
        }
    }

    inner class PackageViewHolder(itemView: View) : ViewHolder(itemView) {
        init {
            // Tapping a package card starts the purchase of its product
            itemView.setOnClickListener {
                // The current adapterPosition is looked up at click time, so the tap follows the
                // item's position after the list changes.
                val packageOffer = packages[adapterPosition]
                // The view's context must be an Activity, or this cast throws ClassCastException.
                BillingManager.getInstance().purchase(itemView.context as Activity, packageOffer.productId)
            }
        }
        /**
         * The root of view_holder_package must be a PackageCardView, or the cast below throws
         * ClassCastException.
         */
        fun bind(packageOffer: PackageOffer) {
            (itemView as PackageCardView).packageOffer = packageOffer
        }
    }
}
