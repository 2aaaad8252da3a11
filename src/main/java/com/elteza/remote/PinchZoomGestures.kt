/*
 * Reads raw pointer events in an endless loop and turns two-finger pinches and pans into shared
 * zoom and pan-offset state. Zoom stays between 1 and 4, and the offset stays within the room the
 * enlarged content has to move. Events with fewer than two pressed pointers are left unconsumed.
 */
package com.elteza.remote

import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

suspend fun PointerInputScope.pinchZoomGestures(
    zoom: MutableState<Float>,
    controlSize: MutableState<IntSize>,
    panOffset: MutableState<Offset>
) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            val pressed = event.changes.count { it.pressed }
            if (pressed >= 2) {
                // calculateZoom gives the change since the previous event, so factors multiply
                // onto the stored zoom.
                val newZoom = (zoom.value * event.calculateZoom()).coerceIn(1f, 4f)
                val pan = event.calculatePan()
                // Pan is limited so the zoomed content never leaves the control bounds
                val limitX = controlSize.value.width * (newZoom - 1f) / 2f
                // Example: width 400 at zoom 2 gives limitX 400 * 1 / 2 = 200, so the x offset is
                // held within -200..200.
                val limitY = controlSize.value.height * (newZoom - 1f) / 2f

                zoom.value = newZoom
                panOffset.value =
                    if (newZoom <= 1f) {
                        Offset.Zero
                    } else {
                        Offset(
                            x = (panOffset.value.x + pan.x).coerceIn(-limitX, limitX),
                            y = (panOffset.value.y + pan.y).coerceIn(-limitY, limitY)
                        )
                    }
                event.changes.forEach { it.consume() }
            }
        }
    }
}
