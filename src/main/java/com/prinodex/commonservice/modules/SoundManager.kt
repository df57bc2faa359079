/*
 * Reads and sets the device ringer mode through AudioManager, fetched from the application context
 * on every access, so no manager instance is held between calls.
 */
package com.prinodex.commonservice.modules

import android.content.Context
import android.media.AudioManager

import com.prinodex.commonservice.BaseApplication

/**
 * The device ringer mode: 0 silent, 1 vibrate, 2 normal (AudioManager.RINGER_MODE_*).
 */
object SoundManager {
    private val audioManager: AudioManager
        get() = BaseApplication.getGlobalContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager

    var ringerMode: Int
        get() = audioManager.ringerMode
        set(value) {
            audioManager.ringerMode = value
        }
}
