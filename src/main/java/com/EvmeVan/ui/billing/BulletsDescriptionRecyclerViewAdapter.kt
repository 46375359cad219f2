/*
 * Shows a package's bullet lines in a RecyclerView, one row per BulletDescription in list order.
 * Each bound row shows exactly one marker: a check icon, a cross icon or a text value, chosen from
 * the bullet's check and valueCheck. Tapping a row starts a purchase of that bullet's productId
 * through the BillingManager singleton. The list is fixed at construction, and nothing here calls
 * notify methods.
 */
package com.EvmeVan.ui.billing

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.EvmeVan.R

class BulletsDescriptionRecyclerViewAdapter
constructor(private val bulletsList: List<BulletDescription>) : RecyclerView.Adapter<BulletsDescriptionRecyclerViewAdapter.ViewHolderBullets>() {


    // STEP 1. Create ViewHolder and Inflate Layout
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolderBullets {
        // The parent is assumed non-null, so a null parent throws NullPointerException here.
        val inflater = LayoutInflater.from(parent!!.context)
        val cloudView = inflater.inflate(R.layout.view_package_bullets_description, parent, false)
        return ViewHolderBullets(cloudView)
    }

    // STEP 2. Set the values of the views in each row
    override fun onBindViewHolder(holder: ViewHolderBullets?, position: Int) {

        val bullet = bulletsList[position]
        // A null check counts as false, so such a bullet falls through to the cross or text-value
        // cases.
        val checkBl = if(bullet.check != null) bullet.check!! else false
        val checkTvValue = bullet.valueCheck
        holder?.check = bullet.check
        holder?.content?.text = bullet.content
        holder?.itemView?.setOnClickListener {
           // The row's context must be an Activity, or this cast throws ClassCastException when
           // the row is tapped.
           BillingManager.getInstance().purchase(holder?.itemView?.context as Activity, bullet?.productId)
        }

        // With check true, only the icon shows. With check false and valueCheck "", only the cross
        // shows. With any other valueCheck, including a text value or null, only the text shows. A
        // null value displays as empty text. Every branch sets all three visibilities, so a
        // recycled row keeps nothing from its last bullet.
        if(checkBl){
            holder?.checkImgView?.visibility = View.VISIBLE
            holder?.crossImgView?.visibility = View.GONE
            holder?.checkTextViewValue?.visibility =  View.GONE
        }else{
            if(checkTvValue == ""){
                holder?.checkImgView?.visibility = View.GONE
                holder?.crossImgView?.visibility = View.VISIBLE
                holder?.checkTextViewValue?.visibility =  View.GONE
            }else{
                holder?.checkImgView?.visibility = View.GONE
                holder?.crossImgView?.visibility = View.GONE
                holder?.checkTextViewValue?.visibility =  View.VISIBLE
                holder?.checkTextViewValue?.text = checkTvValue
            }
        }
    }

    // STEP 3. Return The Item Count
    override fun getItemCount(): Int {
        return bulletsList.size
    }

    // Each Cell
    inner class ViewHolderBullets(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each view is looked up once when the holder is created, and every later bind reuses it.
         */
        internal var check: Boolean? = true
        internal var content: TextView = view.findViewById(R.id.tvContent) as TextView
        internal var checkImgView: ImageView = view.findViewById(R.id.ivCheck) as ImageView
        internal var crossImgView: ImageView = view.findViewById(R.id.ivCross) as ImageView
        internal var checkTextViewValue: TextView =  view.findViewById(R.id.tvCheckValue) as TextView

    }
}
