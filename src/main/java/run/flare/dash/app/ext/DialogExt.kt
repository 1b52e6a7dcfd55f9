package run.flare.dash.app.ext

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * True when dialog must not be shown now: it is already added, another dialog holds the same tag
 * in manager (a second tap while the first is open), or manager has saved its state, when a
 * commit would throw. Callers skip super.show on true.
 */
fun checkShowingDialog(dialog: DialogFragment, manager: FragmentManager, tag: String?): Boolean {
    return dialog.isAdded || manager.isStateSaved || manager.findFragmentByTag(tag) != null
}

/**
 * Same check for this dialog.
 */
@JvmName("checkShowingThisDialog")
fun DialogFragment.checkShowingDialog(manager: FragmentManager, tag: String?): Boolean {
    return checkShowingDialog(this, manager, tag)
}
