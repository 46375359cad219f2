package com.EvmeVan.ui.webinar.view

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.EvmeVan.R
import com.EvmeVan.ui.webinar.data.Webinar
import com.EvmeVan.ui.webinar.data.WebinarItemData
import com.EvmeVan.ui.webinar.data.WebinarItemHandler

/**
 * A list of webinar rows (webinar_item). Rows get an enrol button once a handler is set.
 */
class WebinarLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val webinars = mutableListOf<Webinar>()
    val adapter = WebinarAdapter()
    var webinarItemHandler: WebinarItemHandler? = null
        set(value) {
            field = value
            adapter.notifyDataSetChanged()
        }

    init {
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun update(webinars: List<Webinar>) {
        this.webinars.clear()
        this.webinars.addAll(webinars)
        adapter.notifyDataSetChanged()
    }

    inner class WebinarAdapter : RecyclerView.Adapter<WebinarRowHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            WebinarRowHolder(LayoutInflater.from(parent.context).inflate(R.layout.webinar_item, parent, false))

        override fun onBindViewHolder(holder: WebinarRowHolder, position: Int) {
            holder.bind(webinars[position], webinarItemHandler)
        }

        override fun getItemCount() = webinars.size
    }

    class WebinarRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(webinar: Webinar, webinarItemHandler: WebinarItemHandler?) {
            WebinarItemData(webinar, WebinarItemData.WebinarItemViews(
                enroll_button = itemView.findViewById(R.id.enroll),
                date = itemView.findViewById(R.id.date),
                color = itemView.findViewById<TextView>(R.id.webinar_title),
                left_seats = itemView.findViewById(R.id.left_seats)), webinarItemHandler)
        }
    }
}
