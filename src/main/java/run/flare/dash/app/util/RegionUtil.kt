/*
 * Compares a position with the regions stored in Hawk under the user-region key, each with a
 * centre point and a radius. One method tells whether the point lies strictly inside any region's
 * radius. The other gives the distance to each region's centre as text, in stored order.
 */
package run.flare.dash.app.util

import android.location.Location

import com.orhanobut.hawk.Hawk

import run.flare.dash.app.Constant
import run.flare.dash.app.data.model.ApproverRegion

object RegionUtil {
    fun isInsideRegion(latitude: Double, longitude: Double): Boolean {
        // With no stored list, no region can match, so the answer is false.
        if (!Hawk.contains(Constant.HAWK_USER_REGION_LIST)) {
            return false
        }
        var isInside = false

        val regions = Hawk.get<List<ApproverRegion>>(Constant.HAWK_USER_REGION_LIST)

        // Every region is checked even after a match. A point at exactly the radius counts as
        // outside, because the comparison is strict.
        regions.forEach {
            val results = FloatArray(3)
            Location.distanceBetween(
                it.latitude,
                it.longitude,
                latitude,
                longitude,
                results
            )

            // results[0] is distance
            if (it.radius > results[0]) {
                isInside = true
            }
        }

        return isInside
    }

    /**
     * Gives one distance per region, each followed by a comma, for example "12.5,300.0,". With no
     * stored region list it gives "".
     */
    fun distance(latitude: Double, longitude: Double): String {
        var results = FloatArray(3)
        var distance = ""

        val regions = Hawk.get<List<ApproverRegion>>(Constant.HAWK_USER_REGION_LIST, emptyList())

        regions.forEach {
            results = FloatArray(3)
            Location.distanceBetween(
                it.latitude,
                it.longitude,
                latitude,
                longitude,
                results
            )

            // results[0] is distance
            distance += "${results[0]},"
        }

        return distance
    }
}
