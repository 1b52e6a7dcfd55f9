/*
 * Callback that receives the entered nonzero odometer reading.
 */
package run.flare.dash.app.ui.common.dialog

interface OdometerDialogListener {
    fun sendMeter(distance: Int)
}
