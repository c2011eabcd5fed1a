/*
 * Serves as a Compose DisposableEffect result that unregisters a lifecycle observer when the
 * effect is disposed.
 */
package com.example.ui.update

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class OnDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
    // Removal matches by observer instance, so pass the same one that was added.
    lifecycleOwner.lifecycle.removeObserver(observer)
}
}
