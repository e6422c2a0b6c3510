/*
 * An application-wide helper for files: it creates time-named files in app storage, copies
 * streams, loads bitmaps through Glide and reads display names from URIs. init must run before any
 * other call, because every method reads the lateinit context. The bitmap loaders block the
 * calling thread until Glide finishes decoding.
 */
package su.lanravio.sleepingsounds.support

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.bumptech.glide.Glide
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Менеджер файлов
 */
object Files {
    private val TAG = Files::class.simpleName
    private const val BUFFER_SIZE = 16384

    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context
    }

    // создать csv-файл и записать в него содержимое входного файла
    fun newCsvFile(uri: Uri): File {
        val csvFile = newCsvFile()
        val output = FileOutputStream(csvFile)
        // FileOutputStream has already created the file, so a null input stream leaves an empty
        // file that is still returned and closed.
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            Log.d(TAG, "new csv file with size ${inputStream.copyTo(output, BUFFER_SIZE)}")
        } ?: Log.d(TAG, "new csv file is empty")
        output.close()
        return csvFile
    }

    // создать csv-файл
    fun newCsvFile(): File {
        // The name comes from the current millisecond, so two calls within one millisecond give
        // the same path; the constructor does not create the file on disk.
        return File(filesDir(), "csv_${System.currentTimeMillis()}.csv")
    }

    // создать jpg-файл во временной папке
    fun newTempFile(): File {
        return File(context.cacheDir, "temp${System.currentTimeMillis()}.jpg")
    }

    // преобразовать файл в изображение
    fun loadBitmapFromFile(file: File): Bitmap {
        // submit().get() waits for Glide's result, so call this off the main thread; a failed load
        // surfaces as an exception from get.
        return Glide
            .with(context)
            .asBitmap()
            .load(file)
            .submit()
            .get()
    }

    // преобразовать uri в изображение
    fun loadBitmapFromUri(uri: Uri): Bitmap {
        return Glide
            .with(context)
            .asBitmap()
            .load(uri)
            .submit()
            .get()
    }

    // преобразовать поток в изображение
    fun loadBitmapFromStream(stream: InputStream): Bitmap {
        return Glide
            .with(context)
            .asBitmap()
            .load(stream)
            .submit()
            .get()
    }

    // скопировать файл в целевой
    fun copy(sourceFile: File, targetFile: File) {
        // use closes both streams even if copying throws; an existing target file is truncated and
        // overwritten.
        FileInputStream(sourceFile).use { input ->
            FileOutputStream(targetFile).use { output -> input.copyTo(output, BUFFER_SIZE) }
        }
    }

    // Папка с кэшем
    fun getCacheDir(): File = context.cacheDir

    // Папка с файлами
    fun filesDir(): File = context.filesDir

    // Получить имя файла из контекста
    fun getFileName(uri: Uri): String? {
        // Content URIs are resolved by a resolver query, file URIs by the last path segment; any
        // other scheme yields null.
        return when (uri.scheme) {
            ContentResolver.SCHEME_CONTENT -> getCursorContent(context, uri)
            ContentResolver.SCHEME_FILE -> File(uri.path!!).name
            else -> null
        }
    }

    /**
     * Reads DISPLAY_NAME from the first row only; no cursor, an empty cursor or any exception
     * during the query yields null.
     */
    private fun getCursorContent(context: Context, uri: Uri): String? =
        try {
            context.contentResolver.query(uri, null, null, null, null)?.use {
                if (it.moveToFirst()) {
                    it.getString(it.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            null
        }
}
