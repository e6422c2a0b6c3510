// Stand-in for Amplitude's Android SDK entry point (com.amplitude.api.Amplitude; the SDK is not served): gives
// the one process-wide AmplitudeClient, which records the events it is given instead of sending them.
package com.amplitude.api

object Amplitude {
    private val instance = AmplitudeClient()

    @JvmStatic
    fun getInstance(): AmplitudeClient = instance
}
