package su.lanravio.sleepingsounds.net

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import su.lanravio.sleepingsounds.net.request.FavoriteRequest
import su.lanravio.sleepingsounds.net.request.SleepRequest
import su.lanravio.sleepingsounds.net.request.ViewRequest
import su.lanravio.sleepingsounds.net.response.CategoryResponse
import su.lanravio.sleepingsounds.net.response.CommonResponse
import su.lanravio.sleepingsounds.net.response.FavoriteResponse
import su.lanravio.sleepingsounds.net.response.GetCategoriesResponse

/**
 * The backend's API. Paths are relative, so the base URL must end with "/". Every call sends the
 * device's languages (a JSON array of LangInfo) in the "langs" header. Favorites need the user's
 * token (added by ServiceProvider's client); without one the backend answers 401.
 */
interface SoundsService {

    @GET("api/categories")
    suspend fun getAllCategories(@Header(LANGS) langs: String): GetCategoriesResponse

    @POST("api/events/view")
    suspend fun postViewEvent(@Body body: ViewRequest, @Header(LANGS) langs: String): CommonResponse

    @POST("api/events/sleep")
    suspend fun postSleepEvent(@Body body: SleepRequest, @Header(LANGS) langs: String): CommonResponse

    @POST("api/favorites")
    suspend fun addFavorite(@Body body: FavoriteRequest, @Header(LANGS) langs: String): CommonResponse

    @DELETE("api/favorites/{packId}")
    suspend fun removeFavorite(@Path("packId") packId: Long, @Header(LANGS) langs: String): CommonResponse

    @GET("api/favorites")
    suspend fun getFavorites(@Header(LANGS) langs: String): List<FavoriteResponse>

    /**
     * Creates a category (admin screen): a "name" text part and a "file" part holding the CSV,
     * e.g. `MultipartBody.Part.createFormData("file", fileName, csvBody)`.
     */
    @Multipart
    @POST("api/categories")
    suspend fun createCategory(
        @Part("name") name: RequestBody,
        @Part file: MultipartBody.Part,
        @Header(LANGS) langs: String
    ): CategoryResponse

    companion object {
        const val LANGS = "langs"
    }
}
