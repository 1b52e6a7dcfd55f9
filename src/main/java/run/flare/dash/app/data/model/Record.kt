/*
 * Bundles one dated entry with an optional worker, timesheet and leave plus lists of approvals,
 * odometers and custom field groups, and parcels the whole tree in one stream. writeToParcel emits
 * a presence flag before each nullable value and a count before each list. createFromParcel
 * consumes that same layout in the same order and hands each nested value to its type's creator.
 * Two helpers pick out the pending approval and the check-in odometer.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class Record(
    val id: Int?,
    val date: String,
    val worker: Worker?,
    val timeSheet: Timesheet?,
    val leave: Leave?,
    val approvals: List<Approval>,
    val odometers: List<Odometer>,
    val customFieldGroups: List<CustomFieldGroup>
): Parcelable {
    companion object CREATOR: Parcelable.Creator<Record> {
        override fun createFromParcel(parcel: Parcel): Record {

            // Each nullable field is preceded by a flag int; a 0 means nothing else was written
            // for it, so the nested read is skipped.
            val id = if (parcel.readInt() != 0)
                parcel.readInt() else null
            val date = parcel.readString()
            val worker = if (parcel.readInt() != 0)
                Worker.createFromParcel(parcel) else null
            val timeSheet = if (parcel.readInt() != 0)
                Timesheet.createFromParcel(parcel) else null
            val leave = if (parcel.readInt() != 0)
                Leave.createFromParcel(parcel) else null
            // Each list arrives as a count followed by that many elements; a count of 0 yields an
            // empty list.
            val approvalSize = parcel.readInt()
            val approvals = mutableListOf<Approval>()
            for (i in 0 until approvalSize) {
                approvals.add(Approval.createFromParcel(parcel))
            }

            val odometerSize = parcel.readInt()
            val odometers = mutableListOf<Odometer>()
            for (i in 0 until odometerSize) {
                odometers.add(Odometer.createFromParcel(parcel))
            }

            val customFieldGroupSize = parcel.readInt()
            val customFieldGroups = mutableListOf<CustomFieldGroup>()
            for (i in 0 until customFieldGroupSize) {
                customFieldGroups.add(CustomFieldGroup.createFromParcel(parcel))
            }

            // date is non-null when written, so the !! only fails if the reads have fallen out of
            // step with the writes.
            return Record(
                id, date!!, worker, timeSheet,
                leave, approvals, odometers, customFieldGroups)
        }

        override fun newArray(size: Int): Array<Record?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (id != null) {
            parcel.writeInt(1)
            id
        } else 0)
        parcel.writeString(date)
        // Nested objects are written inline right after their flag, so their own writeToParcel
        // must emit exactly what their creator reads.
        if (worker != null) {
            parcel.writeInt(1)
            worker.writeToParcel(parcel, 0)
        } else parcel.writeInt(0)
        if (timeSheet != null) {
            parcel.writeInt(1)
            timeSheet.writeToParcel(parcel, 0)
        } else parcel.writeInt(0)
        if (leave != null) {
            parcel.writeInt(1)
            leave.writeToParcel(parcel, 0)
        } else parcel.writeInt(0)

        parcel.writeInt(approvals.size)
        approvals.forEach {
            it.writeToParcel(parcel, 0)
        }
        parcel.writeInt(odometers.size)
        odometers.forEach {
            it.writeToParcel(parcel, 0)
        }
        parcel.writeInt(customFieldGroups.size)
        customFieldGroups.forEach {
            it.writeToParcel(parcel, 0)
        }
    }

    /**
     * Returns the first approval whose status is PENDING, or null when there is none.
     */
    fun pendingApproval(): Approval? {
        return approvals.filter {
            it.status == ApprovalStatus.PENDING
        }.firstOrNull()
    }

    /**
     * Scans the whole list and keeps overwriting found, so with several WORK_START entries the
     * last one wins; the result is null if there are none.
     */
    fun checkInOdometer(): Odometer? {
        var found: Odometer? = null
        for (odometer in odometers) {
            if (odometer.type == OdometerStatusType.WORK_START)
                found = odometer
        }
        return found
    }
}
