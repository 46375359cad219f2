package com.EvmeVan.ui.webinar.view

import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.EvmeVan.R
import com.EvmeVan.db.content.Tutor
import com.EvmeVan.ui.webinar.data.Webinar
import com.EvmeVan.ui.webinar.data.WebinarItemHandler
import com.facebook.drawee.view.SimpleDraweeView

/**
 * A tutor row: the tutor's image and name, and below them one webinar row when a webinar is given.
 */
class WebinarTutorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val webinarRow = WebinarLayout.WebinarRowHolder(itemView.findViewById(R.id.webinar_row))

    fun bind(webinar: Webinar?, tutor: Tutor?, webinarItemHandler: WebinarItemHandler) {
        val avatar = tutor?.avatar?.value
        if (!TextUtils.isEmpty(avatar)) {
            itemView.findViewById<SimpleDraweeView>(R.id.tutorImage).setImageURI(Uri.parse(avatar))
        }
        itemView.findViewById<TextView>(R.id.tutorName).text = tutor?.let { "${it.first_name.value} ${it.last_name.value}" }

        webinarRow.itemView.visibility = if (webinar != null) View.VISIBLE else View.GONE
        if (webinar != null) {
            webinarRow.bind(webinar, webinarItemHandler)
        }
    }

    companion object {
        fun newInstance(parent: ViewGroup) =
            WebinarTutorViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.webinar_tutor_item, parent, false))
    }
}
