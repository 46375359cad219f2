/*
 * Builds one row of the hamburger menu from a HamburgerDataItem. The constructor picks the image
 * layout or the plain layout, fills the title, the optional subtitle and the optional remote or
 * fallback image, applies the light colour scheme when asked, and wires the item's click listener.
 * select() runs that same listener without a touch, so code can trigger the menu action directly.
 */
package com.EvmeVan.ui.main

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.EvmeVan.R
import com.EvmeVan.app.LtgApp
import com.facebook.drawee.view.SimpleDraweeView

class HamburgerMenuItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = 0, val lightTheme: Boolean = false,
                                                   val hamburgerDataItem: HamburgerDataItem) :
        RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * The secondary constructor resolves the icon and title from resource ids through
     * LtgApp.getInstance(), so the app instance must exist first; it takes hamburgerImage before
     * onClickListener, unlike the primary.
     */
    data class HamburgerDataItem(val icon : Drawable?, val title : String, val subTitle : String? = null, val onClickListener: OnClickListener?,
                                 val hamburgerImage: HamburgerImage? = null) {
        @JvmOverloads
        constructor(@DrawableRes iconRes : Int, @StringRes titleRes: Int, subTitle: String? = null, hamburgerImage: HamburgerImage? = null,
                    onClickListener: OnClickListener?)
                : this(ResourcesCompat.getDrawable(LtgApp.getInstance().resources, iconRes, LtgApp.getInstance().theme),
                LtgApp.getInstance().getString(titleRes), subTitle, onClickListener, hamburgerImage)
    }

    /**
     * image is a URI string; when it is null, defaultImage is shown instead.
     */
    data class HamburgerImage(val image: String?, @DrawableRes val defaultImage: Int)

    init {
        //handle case when we have image
        if (hamburgerDataItem.hamburgerImage != null) {
            inflate(context, R.layout.component_hamburger_list_item_image, this)
        } else {
            inflate(context, R.layout.component_hamburger_list_item, this)
        }
        val icon = findViewById<View>(R.id.icon) as ImageView
        val title = findViewById<View>(R.id.title) as TextView
        /**
         * The safe cast lets the plain layout omit the subtitle and image views; the null-safe
         * calls below then do nothing.
         */
        val subTitle = findViewById<View>(R.id.sub_title) as? TextView
        val imageView = findViewById<View>(R.id.hamburger_img) as? SimpleDraweeView
        title.text = hamburgerDataItem.title
        subTitle?.text = hamburgerDataItem.subTitle
        hamburgerDataItem.hamburgerImage?.let {
            if (it.image != null) {
                imageView?.setImageURI(Uri.parse(it.image), this)
            } else {
                imageView?.setImageResource(it.defaultImage)
            }
        }
        if (lightTheme) {
            val theme = LtgApp.getInstance().theme
            val ltgRed = ResourcesCompat.getColor(resources, R.color.light, theme)
            setBackgroundColor(ResourcesCompat.getColor(resources, android.R.color.white, theme))
            title.setTextColor(ltgRed)
            // mutate() keeps this tint from spreading to other users of the same drawable.
            hamburgerDataItem.icon?.mutate()?.setColorFilter(ltgRed, PorterDuff.Mode.SRC_IN)
        }
        icon.setImageDrawable(hamburgerDataItem.icon)
        setOnClickListener(hamburgerDataItem.onClickListener)
    }

    fun select() {
        hamburgerDataItem.onClickListener?.onClick(this)
    }
}
