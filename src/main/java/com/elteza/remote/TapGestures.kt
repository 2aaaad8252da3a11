/*
 * Turns a tap into a left "click" and a long press into a right "click" control message, sending
 * the position as fractions of the control's size clamped to 0..1. Both store the raw position in
 * pointerPosition and send nothing while width or height is zero.
 */
package com.elteza.remote

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

suspend fun PointerInputScope.tapGestures(
    onControl: (String, Map<String, Any?>) -> Unit,
    pointerPosition: MutableState<Offset>,
    controlSize: MutableState<IntSize>
) {
    detectTapGestures(
        onTap = { pos ->
            pointerPosition.value = pos
            val size = controlSize.value
            if (size.width > 0 && size.height > 0) {
                onControl("click", mapOf(
                    "x" to (pos.x / size.width).coerceIn(0f, 1f).toDouble(),
                    "y" to (pos.y / size.height).coerceIn(0f, 1f).toDouble(),
                    "button" to "left"
                ))
            }
        },
        onLongPress = { pos ->
            pointerPosition.value = pos
            val size = controlSize.value
            if (size.width > 0 && size.height > 0) {
                // Example: a long press at 200,100 on a 400 by 400 control sends x 0.5, y 0.25
                // with button right.
                onControl("click", mapOf(
                    "x" to (pos.x / size.width).coerceIn(0f, 1f).toDouble(),
                    "y" to (pos.y / size.height).coerceIn(0f, 1f).toDouble(),
                    "button" to "right"
                ))
            }
        }
    )
}
