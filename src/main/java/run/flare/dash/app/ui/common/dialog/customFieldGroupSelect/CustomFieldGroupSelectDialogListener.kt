/*
 * Receives the CustomFieldGroup the user tapped in the selection dialog.
 */
package run.flare.dash.app.ui.common.dialog.customFieldGroupSelect

import run.flare.dash.app.data.model.CustomFieldGroup

interface CustomFieldGroupSelectDialogListener {
    fun clickSelectCustomFiledGroup(customFieldGroup: CustomFieldGroup)
}
