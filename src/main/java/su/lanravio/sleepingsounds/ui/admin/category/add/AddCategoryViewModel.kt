package su.lanravio.sleepingsounds.ui.admin.category.add

import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import su.lanravio.easycards.ui.base.BaseViewModel
import su.lanravio.sleepingsounds.repository.CategoryRepository
import su.lanravio.sleepingsounds.support.Files

class AddCategoryViewModel(private val categoryRepository: CategoryRepository) : BaseViewModel() {

    /** Set after filename on the IO thread, so a save that sees the file also sees its name. */
    @Volatile
    var file: File? = null
    private var filename: String? = null

    /**
     * The copy runs on the IO dispatcher. A null uri leaves file and filename unchanged.
     */
    fun onResultArrived(data: Uri?) {
        GlobalScope.launch(Dispatchers.IO) {
            data?.let {
                filename = Files.getFileName(it)
                file = Files.newCsvFile(it)
            }
        }
    }

    /**
     * Precondition: file is set. Otherwise the !! throws.
     */
    fun saveCategory(name: String) {
        categoryRepository.createCategory(name, file!!, filename)
    }

}
