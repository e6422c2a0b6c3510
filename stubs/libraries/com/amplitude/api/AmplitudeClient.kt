// Stand-in for Amplitude's AmplitudeClient (the SDK is not served): records every event it is given, in order,
// in a public read-only list (recordedEvents) so tests can read what reached analytics, and logs each one with
// android.util.Log under the tag "Amplitude". Nothing is sent anywhere.
package com.amplitude.api

import android.app.Application
import android.content.Context
import android.util.Log
import org.json.JSONObject

class AmplitudeClient internal constructor() {

    /** One event as the app logged it; [props] is a copy taken when it was logged (null when none were given). */
    data class RecordedEvent(val name: String, val props: JSONObject?)

    private val lock = Any()
    private val events = ArrayList<RecordedEvent>()
    private var apiKey: String? = null

    /** The events logged so far, oldest first (a snapshot; it does not change afterwards). */
    val recordedEvents: List<RecordedEvent>
        get() = synchronized(lock) { ArrayList(events) }

    fun initialize(context: Context, apiKey: String): AmplitudeClient {
        synchronized(lock) { this.apiKey = apiKey }
        Log.d(TAG, "initialize(apiKey=$apiKey) for ${context.packageName}")
        return this
    }

    fun enableForegroundTracking(application: Application): AmplitudeClient {
        Log.d(TAG, "enableForegroundTracking for ${application.packageName}")
        return this
    }

    fun logEvent(eventType: String) {
        logEvent(eventType, null)
    }

    fun logEvent(eventType: String, eventProperties: JSONObject?) {
        val props = eventProperties?.let { JSONObject(it.toString()) }
        val initialized = synchronized(lock) {
            events.add(RecordedEvent(eventType, props))
            apiKey != null
        }
        Log.d(TAG, "logEvent $eventType ${props ?: "{}"}" + if (initialized) "" else " (before initialize)")
    }

    private companion object {
        const val TAG = "Amplitude"
    }
}
