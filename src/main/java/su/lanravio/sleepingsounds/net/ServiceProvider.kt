package su.lanravio.sleepingsounds.net

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import su.lanravio.sleepingsounds.support.TokenHolder

object ServiceProvider {

    /**
     * JVM system property naming the backend to use instead of the URL given in code, e.g.
     * -Dsleepingsounds.backend.url=http://127.0.0.1:8074/ for the local backend replacement.
     */
    const val BACKEND_URL_PROPERTY = "sleepingsounds.backend.url"

    fun buildService(url: String): SoundsService {
        val baseUrl = System.getProperty(BACKEND_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: url
        return Retrofit.Builder()
            // Retrofit resolves the relative paths of SoundsService against a base ending with "/".
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(buildOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(SoundsService::class.java)
    }

    /** The client for the API and for streaming audio; it signs requests of a signed-in user. */
    fun buildOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(AuthInterceptor)
        .build()

    /** Adds "Authorization: Bearer <token>" when TokenHolder has a token; the backend tells users apart by it. */
    private object AuthInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            // A failing token lookup sends the request unsigned rather than failing it.
            val token = try {
                TokenHolder.get()
            } catch (e: Exception) {
                null
            }
            val request = if (token.isNullOrEmpty()) {
                chain.request()
            } else {
                chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            }
            return chain.proceed(request)
        }
    }
}
