/*
 * Listens to the lifecycle of each activity once registered on the Application and logs every
 * callback under one tag. When an activity starts or stops, it also sends an Amplitude event
 * carrying the current time.
 */
package su.lanravio.sleepingsounds.metrics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.amplitude.api.Amplitude
import su.lanravio.sleepingsounds.support.Preferences

class LifeTimeHelper(private val preferences: Preferences): Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(p0: Activity, p1: Bundle?) {
        Log.d("Dad", "onActivityCreated")
    }

    override fun onActivityStarted(p0: Activity) {
        Log.d("Dad", "onActivityStarted")
        // Fires per activity, not for the app as a whole. Moving from activity A to B usually logs
        // B's start before A's stop, so started and stopped events interleave.
        Amplitude.getInstance().logEvent(UserEvents.ACTIVITY_STARTED.name, UserEvents.activityStartedProps())
    }

    override fun onActivityResumed(p0: Activity) {
        Log.d("Dad", "onActivityResumed")
    }

    override fun onActivityPaused(p0: Activity) {
        Log.d("Dad", "onActivityPaused")
    }

    override fun onActivityStopped(p0: Activity) {
        Log.d("Dad", "onActivityStopped")
        // The event name is the enum constant's name. The props carry the stop time in epoch
        // milliseconds.
        Amplitude.getInstance().logEvent(UserEvents.ACTIVITY_STOPPED.name, UserEvents.activityStoppedProps())
    }

    override fun onActivitySaveInstanceState(p0: Activity, p1: Bundle) {
        Log.d("Dad", "onActivitySaveInstanceState")
    }

    override fun onActivityDestroyed(p0: Activity) {
        Log.d("Dad", "onActivityDestroyed")
    }

}
