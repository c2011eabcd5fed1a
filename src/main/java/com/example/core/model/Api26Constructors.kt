/*
 * Exposes static factory methods that create a NotificationChannel and a
 * PictureInPictureParams.Builder through their platform constructors, plus two static methods
 * whose bodies are empty.
 */
package com.example.core.model

import android.app.NotificationChannel
import android.app.PictureInPictureParams

object Api26Constructors {
    @JvmStatic
    fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun newPictureInPictureParamsBuilder(): PictureInPictureParams.Builder {
        return PictureInPictureParams.Builder()
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun noOpAlt() {
    }
}
