/*
 * Admin screen that creates a category from a typed name and a picked CSV document. The select
 * button opens the system document picker. The returned URI goes to AddCategoryViewModel, which
 * loads the file on a background thread. The save button checks both inputs before asking the view
 * model to create the category.
 */
package su.lanravio.sleepingsounds.ui.admin.category.add

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import org.koin.androidx.viewmodel.ext.android.viewModel
import su.lanravio.easycards.ui.base.BaseFragment
import su.lanravio.sleepingsounds.R

class AddCategoryFragment : BaseFragment(R.layout.fragment_add_category) {

    private val viewModel by viewModel<AddCategoryViewModel>()

    companion object {
        // Links the launch in runPicker to its result in onActivityResult; results with any other
        // code are not forwarded.
        const val IMPORT_FILE_REQUEST = 123
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.selectFile).setOnClickListener { runPicker() }
        requireView().findViewById<Button>(R.id.save).setOnClickListener { saveCategory() }
    }

    private fun saveCategory() {
        val name = requireView().findViewById<EditText>(R.id.name).text.toString()
        if (name.isEmpty()) {
            Toast.makeText(requireContext(), "enter name", Toast.LENGTH_LONG).show()
            return
        }
        // Guards the view model's file!!; file stays null until the background load finishes, so a
        // save pressed too early shows this prompt.
        if (viewModel.file == null) {
            Toast.makeText(requireContext(), "select file", Toast.LENGTH_LONG).show()
            return
        }
        viewModel.saveCategory(name)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        injectRouter(viewModel)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick forwards nothing, so file stays null after runPicker cleared it.
        if (requestCode == IMPORT_FILE_REQUEST && resultCode == Activity.RESULT_OK) {
            viewModel.onResultArrived(data?.data)
        }
    }

    private fun runPicker() {
        // Cleared first so a cancelled or still-loading pick cannot save the previously chosen
        // file.
        viewModel.file = null
        val intent = Intent()
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.setType("text/csv")
        startActivityForResult(intent, IMPORT_FILE_REQUEST)
    }
}
