/*
 * Holds a worker's profile and writes it into an Android Parcel. writeToParcel writes the fields
 * in a fixed order and nests WorkerPolicy and Company by calling their own writers. CREATOR reads
 * the fields back in exactly that order, and enums travel as their constant names.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class Worker(
    val id: Int,
    val first_name: String,
    val last_name: String,
    val assignment_type: String,
    val company_name: String,
    val workerPolicy: WorkerPolicy,
    val attendanceStructureType: AttendanceStructureType,
    val workerEditingTimeSheetType: WorkerEditingTimeSheetType,
    val locale: String,
    val timeZone: String,
    val company: Company
) : Parcelable {
    fun fullName(): String = "$first_name $last_name"

    /**
     * The match is exact and case-sensitive, so any other assignment_type value, such as
     * "PartTime", counts as not part-time.
     */
    fun isPartTime(): Boolean = assignment_type == "parttime"

    /**
     * True for the two-type attendance structure, and also for any worker whose company is a
     * management company, whatever their own structure type.
     */
    fun isTwoStructureType(): Boolean = attendanceStructureType == AttendanceStructureType.TWO_TYPE || company.isManagementCompany

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(first_name)
        parcel.writeString(last_name)
        parcel.writeString(assignment_type)
        parcel.writeString(company_name)
        workerPolicy.writeToParcel(parcel, 0)
        // Writes the enum's name rather than its rawValue, because createFromParcel rebuilds the
        // enum with valueOf, which matches names.
        parcel.writeString(attendanceStructureType.name)
        parcel.writeString(workerEditingTimeSheetType.name)
        parcel.writeString(locale)
        parcel.writeString(timeZone)
        company.writeToParcel(parcel, 0)
    }

    companion object CREATOR : Parcelable.Creator<Worker> {
        /**
         * Each read must mirror the write order in writeToParcel, and a null string or an unknown
         * enum name throws.
         */
        override fun createFromParcel(parcel: Parcel): Worker = Worker(
            parcel.readInt(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            WorkerPolicy.createFromParcel(parcel),
            AttendanceStructureType.valueOf(parcel.readString()!!),
            WorkerEditingTimeSheetType.valueOf(parcel.readString()!!),
            parcel.readString()!!,
            parcel.readString()!!,
            Company.createFromParcel(parcel)
        )

        override fun newArray(size: Int): Array<Worker?> = arrayOfNulls(size)
    }
}
