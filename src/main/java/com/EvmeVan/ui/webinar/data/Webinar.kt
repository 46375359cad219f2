/*
 * Models a webinar built from a title that may carry bracketed metadata, and makes it Parcelable.
 * The init block splits that metadata into test name, type, tutor and seat limit, and strips it
 * from the visible title. The untouched title is kept in oldTitle and is what gets parcelled, so a
 * parcelled copy re-parses the same metadata. writeToParcel and the Parcel constructor must use
 * the same field order.
 */
package com.EvmeVan.ui.webinar.data

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.EvmeVan.R
import com.EvmeVan.app.LtgApp
import com.EvmeVan.db.content.Tutor
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

data class Webinar(
    val id: String,
    var title: String,
    val description: String? = null,
    var joinUrl: String? = null,
    val times: List<WebinarTimes>,
    var attendees: Int = 0,
    var registrantKey: Long? = null
) : Parcelable {
    private var registered = false
    /**
     * Declared before the init block, so it captures the full bracketed title before init shortens
     * title.
     */
    internal val oldTitle = title
    val testName: String?
    val webinarType: WebinarType
    val tutor: Tutor?
    val seatsLimit: Int

    init {
        // Metadata is encoded in the title as "[testName-type-tutorIdHex-seatsLimitHex]"
        val data = title.substringAfter("[").substringBefore("]").split("-")
        // Example: "Intro[abc-1-1A-32]" splits to abc, 1, 1A, 32. Index 1 is COURSE, tutor id 0x1A
        // is 26, limit 0x32 is 50, and the title becomes "Intro".
        val parsedType = data.getOrNull(1)?.toIntOrNull()?.let { WebinarType.values().getOrNull(it) }
        val parsedTutorId = data.getOrNull(2)?.toIntOrNull(16)
        val parsedLimit = data.getOrNull(3)?.toIntOrNull(16)
        // The metadata is used only if all three numeric parts parse. Otherwise the webinar
        // defaults to TEST with 50 seats and no tutor.
        if (title.contains("[") && parsedType != null && parsedTutorId != null && parsedLimit != null) {
            testName = data[0]
            webinarType = parsedType
            // Uses the first tutor matching the id, or null if there is none.
            tutor = Tutor.table.getBy(Tutor.properties.id, parsedTutorId)?.getOrNull(0)
            seatsLimit = parsedLimit
            title = title.substringBefore("[")
        } else {
            testName = null
            webinarType = WebinarType.TEST
            seatsLimit = 50
            tutor = null
        }
    }

    /**
     * Reads fields in the exact order writeToParcel writes them. A 1 flag means a registrantKey
     * long follows.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!,
        source.readString(),
        source.readString(),
        createTime(source),
        source.readInt(),
        if (source.readInt() == 1)  source.readLong() else null

    )

    enum class WebinarType { FREE, COURSE, TEST }

    internal val prefix = LtgApp.getInstance().getString(R.string.webinar_tutor_prefix)
    internal val suffix = LtgApp.getInstance().getString(R.string.webinar_tutor_suffix)
    /**
     * Keeps the text after the suffix and before "((", then removes each token that starts with
     * "http".
     */
    val cleanDescription = description?.substringAfter(suffix)?.substringBefore("((")?.replace("http\\S*".toRegex(), "")

    data class WebinarTimes(val startDate: Date, val endDate: Date)
    val startDate: Date
        get() = times[0].startDate
    val endDate: Date
        get() = times.last().endDate

    fun setRegistered(isRegistered: Boolean) {
        registered = isRegistered
    }

    fun isRegistered(): Boolean = registered || registrantKey != null
    val inSession: Boolean
        get() = Calendar.getInstance().let { it.add(Calendar.MINUTE, 15);isRegistered() && startDate.before(it.time) }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(oldTitle)
        dest.writeString(description)
        dest.writeString(joinUrl)
        dest.writeInt(times.size)
        for (item in times){
            dest.writeLong(item.startDate.time)
            dest.writeLong(item.endDate.time)
        }
        dest.writeInt(attendees)
        dest.writeInt(if (registrantKey == null) 0 else 1)
        if (registrantKey != null)
            dest.writeLong(registrantKey!!)
    }

    /**
     * Can go negative when attendees exceed the limit.
     */
    fun getSeatsLeft() =  seatsLimit - attendees

    companion object {
        @SuppressLint("SimpleDateFormat")
        val dateFormat = SimpleDateFormat("EEE, MMM d")
        @SuppressLint("SimpleDateFormat")
        val timeFormat = SimpleDateFormat("h:mm a")
        @SuppressLint("SimpleDateFormat")
        val dateTimeFormat = SimpleDateFormat("EEE, MMM d, HH:mm")

        @JvmField
        val CREATOR: Parcelable.Creator<Webinar> = object : Parcelable.Creator<Webinar> {
            override fun createFromParcel(source: Parcel): Webinar {
                return Webinar(source)
            }

            override fun newArray(size: Int): Array<Webinar?> {
                return arrayOfNulls(size)
            }
        }

        private fun createTime(source: Parcel): List<WebinarTimes> {
            val result = mutableListOf<WebinarTimes>()
            // Reads a count, then that many start/end long pairs. A count of 0 gives an empty
            // list.
            for (i in 0..source.readInt() - 1) {
                result.add(WebinarTimes(Date(source.readLong()), Date(source.readLong())))
            }
            return result
        }
    }
}
