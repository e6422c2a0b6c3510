/*
 * Wraps each SoundsService call in a DataResult and sends a JSON list of the device languages with
 * every request. The list is built once, from the system locales, when the manager is created. It
 * is then passed as the last argument of every service call. Each public method builds any request
 * body and runs the call through wrap. The caller gets Success holding the response, or Error
 * holding whatever was thrown.
 */
package su.lanravio.sleepingsounds.net

import android.content.Context
import android.content.res.Resources
import androidx.core.os.ConfigurationCompat
import com.google.gson.Gson
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import su.lanravio.sleepingsounds.model.LangInfo
import su.lanravio.sleepingsounds.net.request.FavoriteRequest
import su.lanravio.sleepingsounds.net.request.SleepRequest
import su.lanravio.sleepingsounds.net.request.ViewRequest
import su.lanravio.sleepingsounds.net.response.CategoryResponse
import su.lanravio.sleepingsounds.net.response.CommonResponse
import su.lanravio.sleepingsounds.net.response.FavoriteResponse
import su.lanravio.sleepingsounds.net.response.GetCategoriesResponse
import su.lanravio.sleepingsounds.support.DataResult

class SoundsServiceManager(
    private val soundsService: SoundsService,
    context: Context,
) {

    /**
     * Computed once at construction, so a locale change made later is not seen until a new manager
     * is created.
     */
    private val langs: String = buildLangs(context)

    private fun buildLangs(context: Context): String {
        val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)

        val langInfos = mutableListOf<LangInfo>().also { list ->
            for (i in 0..locales.size()) {
               // A position with no locale is skipped; otherwise the entry pairs the language code
               // with the full locale string, for example "en" with "en_US".
               list.add(LangInfo(locales[i]?.language ?: continue, locales[i].toString()))
            }
        }

        // JSON array of LangInfo built from the system locales
        return Gson().toJson(langInfos)
    }

    /**
     * Any Throwable from the call becomes DataResult.Error, so callers branch on the result
     * instead of catching; a cancellation goes on to the cancelled caller.
     */
    private suspend fun <T> wrap(block: suspend () -> T): DataResult<T> = try {
        DataResult.Success(block())
    } catch (e: CancellationException) {
        // This catch must stay ahead of the Throwable one, because CancellationException is itself
        // a Throwable and would otherwise become an Error.
        throw e
    } catch (t: Throwable) {
        DataResult.Error(t)
    }

    suspend fun getAllCategories(): DataResult<GetCategoriesResponse> = wrap {
        soundsService.getAllCategories(langs)
    }

    suspend fun postViewEvent(packId: Long): DataResult<CommonResponse> = wrap {
        val body = ViewRequest(packId)
        soundsService.postViewEvent(body, langs)
    }

    suspend fun postSleepEvent(packId: Long): DataResult<CommonResponse> = wrap {
        val body = SleepRequest(packId)
        soundsService.postSleepEvent(body, langs)
    }

    suspend fun addFavorite(packId: Long): DataResult<CommonResponse> = wrap {
        val body = FavoriteRequest(packId)
        soundsService.addFavorite(body, langs)
    }

    suspend fun removeFavorite(packId: Long): DataResult<CommonResponse> = wrap {
        // Unlike addFavorite, the pack id goes to the service directly, with no request object.
        soundsService.removeFavorite(packId, langs)
    }

    suspend fun getFavorites(): DataResult<List<FavoriteResponse>> = wrap {
        soundsService.getFavorites(langs)
    }

    suspend fun createCategory(name: String, file: File, filename: String?): DataResult<CategoryResponse> = wrap {
        // The file goes out as a text/csv multipart part named "file"; name goes as a text/plain
        // part, and a null filename falls back to the file's own name.
        val csv = RequestBody.create(MediaType.parse("text/csv"), file)
        soundsService.createCategory(
            RequestBody.create(MediaType.parse("text/plain"), name),
            MultipartBody.Part.createFormData("file", filename ?: file.name, csv),
            langs
        )
    }
}
