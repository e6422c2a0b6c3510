package su.lanravio.sleepingsounds.ui.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import su.lanravio.sleepingsounds.R

/**
 * Asks before logging out. Must be shown as a child of a fragment that implements
 * OnLogoutCallback; only the confirming button reaches it.
 */
class LogoutDialogFragment : DialogFragment() {

    interface OnLogoutCallback {
        fun onLogoutAccepted()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.logout_question)
            .setPositiveButton(R.string.logout) { _, _ ->
                (parentFragment as OnLogoutCallback).onLogoutAccepted()
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
}
