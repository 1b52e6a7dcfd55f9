/*
 * Callback that receives the list of custom field properties through finish.
 */
package run.flare.dash.app.ui.common.dialog.CustomFiledDialog

import run.flare.dash.app.data.model.CustomFieldProperty

interface CustomFiledDialogListener {
    fun finish(customFieldPropertyList: List<CustomFieldProperty>)
}
