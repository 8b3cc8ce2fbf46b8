/*
 * Holds three app-wide settings in a private shared-preferences file and mirrors each one in a
 * state flow, so screens and the logging service can observe changes. Each flow takes its starting
 * value from the stored preference once, when the object is built. Every setter writes the
 * preference first and then updates its flow. Collectors therefore see the new value at once,
 * while the disk write finishes in the background.
 */
package io.github.galtetor.walmobile.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Device settings of the app itself (not of the log), kept in shared preferences. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    private val _secureScreen = MutableStateFlow(sp.getBoolean(SECURE_SCREEN, false))
    /** FLAG_SECURE on the app's window. */
    val secureScreen: StateFlow<Boolean> = _secureScreen.asStateFlow()

    private val _keepAwake = MutableStateFlow(sp.getBoolean(KEEP_AWAKE, false))
    /** The logging service holds a wake lock while the engine runs. */
    val keepAwake: StateFlow<Boolean> = _keepAwake.asStateFlow()

    private val _autoLockMinutes = MutableStateFlow(sp.getInt(AUTO_LOCK_MINUTES, 5))
    /** Minutes in the background before the vault locks; negative = never. */
    val autoLockMinutes: StateFlow<Int> = _autoLockMinutes.asStateFlow()

    fun setSecureScreen(on: Boolean) {
        sp.edit().putBoolean(SECURE_SCREEN, on).apply()
        _secureScreen.value = on
    }

    fun setKeepAwake(on: Boolean) {
        sp.edit().putBoolean(KEEP_AWAKE, on).apply()
        _keepAwake.value = on
    }

    fun setAutoLockMinutes(minutes: Int) {
        sp.edit().putInt(AUTO_LOCK_MINUTES, minutes).apply()
        _autoLockMinutes.value = minutes
    }

    /**
     * These are the key names in the preferences file. Renaming one makes an existing stored value
     * unreachable, and its default is read instead.
     */
    private companion object {
        const val SECURE_SCREEN = "secure_screen"
        const val KEEP_AWAKE = "keep_awake"
        const val AUTO_LOCK_MINUTES = "auto_lock_minutes"
    }
}
