/*
 * Keeps two boolean flags in a private SharedPreferences file, and both read true until they are
 * written.
 */
package su.lanravio.sleepingsounds.support

import android.content.Context
import android.content.SharedPreferences

/**
 * Простое хранилище для настроек
 */
object Preferences {

    private lateinit var context: Context
    /**
     * Opened on first access, so init only has to run before the first flag read or write.
     */
    private val prefs: SharedPreferences by lazy { context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE) }

    const val IS_FIRST_LAUNCH = "first_launch"
    const val IS_VERTICAL_ANIMATION_ON = "is_vertical_animation"

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    var isVerticalAnimationOn
        get() = prefs.getBoolean(IS_VERTICAL_ANIMATION_ON, true)
        set(value) = prefs.edit().putBoolean(IS_VERTICAL_ANIMATION_ON, value).apply()

    val isFirstLaunch
        get() = prefs.getBoolean(IS_FIRST_LAUNCH, true)

    /**
     * apply saves in the background, and isFirstLaunch reads false right after.
     */
    fun setFirstLaunch() {
        prefs.edit().putBoolean(IS_FIRST_LAUNCH, false).apply()
    }
}
