// Stand-in for ExoPlayer's OkHttp extension (extension-okhttp is not served at any version):
// OkHttpDataSourceFactory(callFactory), an ExoPlayer 2.14.2 HttpDataSource.Factory whose data sources do their
// HTTP reads with the given OkHttp Call.Factory (GET with a Range header for dataSpec.position/length, the body
// streamed, non-2xx answers thrown as HttpDataSource.InvalidResponseCodeException).
package com.google.android.exoplayer2.ext.okhttp

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class OkHttpDataSourceFactory(private val callFactory: Call.Factory) : HttpDataSource.BaseFactory() {

    override fun createDataSourceInternal(
        defaultRequestProperties: HttpDataSource.RequestProperties
    ): HttpDataSource = CallFactoryDataSource(callFactory, defaultRequestProperties)
}

/** One HTTP read: open sends the request, read streams the body, close releases the response. */
private class CallFactoryDataSource(
    private val callFactory: Call.Factory,
    private val defaultRequestProperties: HttpDataSource.RequestProperties,
) : BaseDataSource(/* isNetwork= */ true), HttpDataSource {

    private val requestProperties = HttpDataSource.RequestProperties()

    private var dataSpec: DataSpec? = null
    private var response: Response? = null
    private var body: InputStream? = null
    private var opened = false
    private var bytesToRead = 0L
    private var bytesRead = 0L

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        bytesRead = 0
        bytesToRead = 0
        transferInitializing(dataSpec)

        val request = buildRequest(dataSpec)
        val response = try {
            callFactory.newCall(request).execute()
        } catch (e: IOException) {
            // This stub wraps every IOException from the call, including a refused cleartext
            // connection, in a plain HttpDataSourceException, unlike the ExoPlayer 2.14
            // OkHttpDataSource, which throws CleartextNotPermittedException when the message says
            // cleartext communication is not permitted.
            throw HttpDataSource.HttpDataSourceException(
                "Unable to connect to ${dataSpec.uri}", e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN
            )
        }
        this.response = response
        val code = response.code()
        if (code !in 200..299) {
            val headers = response.headers().toMultimap()
            val errorBody = try {
                response.body()?.bytes() ?: ByteArray(0)
            } catch (e: IOException) {
                ByteArray(0)
            }
            closeQuietly()
            throw HttpDataSource.InvalidResponseCodeException(code, response.message(), headers, dataSpec, errorBody)
        }
        val responseBody = response.body()
        if (responseBody == null) {
            closeQuietly()
            throw HttpDataSource.HttpDataSourceException(
                "Response has no body", dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN
            )
        }

        // A server that ignores the Range header answers 200 with the whole resource: skip to the position.
        val bytesToSkip = if (code == 200 && dataSpec.position != 0L) dataSpec.position else 0L
        bytesToRead = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            dataSpec.length
        } else {
            val contentLength = responseBody.contentLength()
            if (contentLength != -1L) contentLength - bytesToSkip else C.LENGTH_UNSET.toLong()
        }

        body = responseBody.byteStream()
        opened = true
        transferStarted(dataSpec)

        try {
            skipFully(bytesToSkip)
        } catch (e: IOException) {
            closeQuietly()
            throw HttpDataSource.HttpDataSourceException(e, dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN)
        }
        return bytesToRead
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        if (readLength == 0) return 0
        val spec = checkNotNull(dataSpec)
        val stream = body ?: throw HttpDataSource.HttpDataSourceException(
            "Not open", spec, HttpDataSource.HttpDataSourceException.TYPE_READ
        )
        var length = readLength
        if (bytesToRead != C.LENGTH_UNSET.toLong()) {
            val remaining = bytesToRead - bytesRead
            if (remaining == 0L) return C.RESULT_END_OF_INPUT
            length = minOf(length.toLong(), remaining).toInt()
        }
        val read = try {
            stream.read(buffer, offset, length)
        } catch (e: IOException) {
            throw HttpDataSource.HttpDataSourceException(e, spec, HttpDataSource.HttpDataSourceException.TYPE_READ)
        }
        if (read == -1) {
            if (bytesToRead != C.LENGTH_UNSET.toLong()) {
                throw HttpDataSource.HttpDataSourceException(
                    EOFException(), spec, HttpDataSource.HttpDataSourceException.TYPE_READ
                )
            }
            return C.RESULT_END_OF_INPUT
        }
        bytesRead += read
        bytesTransferred(read)
        return read
    }

    override fun close() {
        if (opened) {
            opened = false
            transferEnded()
        }
        closeQuietly()
    }

    override fun getUri(): Uri? = response?.let { Uri.parse(it.request().url().toString()) }

    override fun getResponseCode(): Int = response?.code() ?: -1

    override fun getResponseHeaders(): Map<String, List<String>> = response?.headers()?.toMultimap() ?: emptyMap()

    override fun setRequestProperty(name: String, value: String) {
        requestProperties.set(name, value)
    }

    override fun clearRequestProperty(name: String) {
        requestProperties.remove(name)
    }

    override fun clearAllRequestProperties() {
        requestProperties.clear()
    }

    private fun buildRequest(dataSpec: DataSpec): Request {
        val url = HttpUrl.parse(dataSpec.uri.toString())
            ?: throw HttpDataSource.HttpDataSourceException(
                "Malformed URL ${dataSpec.uri}", dataSpec, HttpDataSource.HttpDataSourceException.TYPE_OPEN
            )
        val builder = Request.Builder().url(url)
        val headers = LinkedHashMap<String, String>()
        headers.putAll(defaultRequestProperties.snapshot)
        headers.putAll(requestProperties.snapshot)
        headers.putAll(dataSpec.httpRequestHeaders)
        for ((name, value) in headers) builder.header(name, value)

        val position = dataSpec.position
        val length = dataSpec.length
        if (position != 0L || length != C.LENGTH_UNSET.toLong()) {
            val range = if (length != C.LENGTH_UNSET.toLong()) "bytes=$position-${position + length - 1}" else "bytes=$position-"
            builder.header("Range", range)
        }
        if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
            // Transparent gzip would make the body's length differ from the resource's.
            builder.header("Accept-Encoding", "identity")
        }
        val body = dataSpec.httpBody
        val requestBody = when {
            body != null -> RequestBody.create(null, body)
            dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST -> RequestBody.create(null, ByteArray(0))
            else -> null
        }
        builder.method(dataSpec.httpMethodString, requestBody)
        return builder.build()
    }

    private fun skipFully(count: Long) {
        if (count <= 0) return
        val stream = body ?: return
        val scratch = ByteArray(4096)
        var left = count
        while (left > 0) {
            val read = stream.read(scratch, 0, minOf(left, scratch.size.toLong()).toInt())
            if (read == -1) throw EOFException("Body ended before position $count")
            left -= read
            bytesTransferred(read)
        }
    }

    private fun closeQuietly() {
        try {
            response?.close()
        } catch (ignored: Exception) {
        }
        response = null
        body = null
    }
}
