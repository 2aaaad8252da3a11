/*
 * Turns each drag movement into a "move" control message whose x and y are the pointer position as
 * fractions of the control's size, and stores the raw position in the shared pointerPosition
 * state.
 */
package com.elteza.remote

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

suspend fun PointerInputScope.dragGestures(
    onControl: (String, Map<String, Any?>) -> Unit,
    pointerPosition: MutableState<Offset>,
    controlSize: MutableState<IntSize>
) {
    detectDragGestures { change, _ ->
        change.consume()
        pointerPosition.value = change.position
        val size = controlSize.value
        // Dividing by a zero width or height would give infinity or NaN, so nothing is sent then;
        // otherwise x 150 on width 300 sends 0.5, and drags past an edge clamp to 0 or 1.
        if (size.width > 0 && size.height > 0) {
            onControl("move", mapOf(
                "x" to (change.position.x / size.width).coerceIn(0f, 1f).toDouble(),
                "y" to (change.position.y / size.height).coerceIn(0f, 1f).toDouble()
            ))
        }
    }
}
