/*
 * Wraps a list of RegionEvent values in a single request object.
 */
package run.flare.dash.app.data.remote.requestData

import run.flare.dash.app.data.model.RegionEvent

data class RegionEventData(
    var region_events: List<RegionEvent>
)
