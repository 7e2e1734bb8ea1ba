/*
 * Draws two small Compose controls: a square text button that dims when disabled, and a
 * joystick-style drag pad. In DragPad, a pointer loop writes the shared isDragging and dragDelta
 * state, and a LaunchedEffect keyed on both reads them to call onMove repeatedly while a finger is
 * down. onStart fires once at press and onStop once at release.
 */
package privodex.com.wxsp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.sqrt

/**
 * When disabled, both the background and the text alpha drop, and IconButton itself ignores
 * clicks.
 */
@Composable
fun SquareBtn(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (enabled) Color(0x66000000) else Color(0x22000000)),
        enabled = enabled
    ) {
        Text(
            text,
            color = if (enabled) Color.White else Color(0x44FFFFFF),
            fontSize = 18.sp
        )
    }
}

@Composable
fun DragPad(onStart: () -> Unit, onStop: () -> Unit, onMove: (Float, Float) -> Unit) {
    // Both states are written by the pointer loop below and read by the effect and the dot offset.
    var isDragging by remember { mutableStateOf(false) }
    var dragDelta by remember { mutableStateOf(Offset.Zero) }
    
    // While dragging, report a movement every ~16ms scaled by the distance past the dead zone
    LaunchedEffect(isDragging, dragDelta) {
        while (isDragging) {
            // Distances are in pixels: no movement within 60 px, full speed at 140 px or more.
            val r = 60f
            val maxR = 140f
            val len = sqrt(dragDelta.x * dragDelta.x + dragDelta.y * dragDelta.y)
            
            if (len > r) {
                // Example: len 100 gives power (100-60)/80 = 0.5, so speed = sqrt(0.5)*20 ≈ 14.1.
                val power = ((len - r) / (maxR - r)).coerceIn(0f, 1f)
                val speed = sqrt(power) * 20f
                val ux = dragDelta.x / len
                val uy = dragDelta.y / len
                // Direction is inverted, so dragging right reports a negative x.
                onMove(-ux * speed, -uy * speed)
            }
            delay(16)
        }
    }
    
    Box(
        modifier = Modifier
            .size(48.dp)
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        // Events with no changes are skipped.
                        val change = event.changes.firstOrNull() ?: continue
                        
                        if (change.pressed) {
                            if (!isDragging) {
                                isDragging = true
                                dragDelta = Offset.Zero
                                onStart()
                            }
                            // size is the pad's own pixel size, so the delta is measured from its
                            // center.
                            val centerX = size.width / 2f
                            val centerY = size.height / 2f
                            dragDelta = change.position - Offset(centerX, centerY)
                        } else if (isDragging) {
                            isDragging = false
                            dragDelta = Offset.Zero
                            onStop()
                        }
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x33000000), CircleShape)
        )
        
        // Dot
        Box(
            modifier = Modifier
                .offset(x = (dragDelta.x / 3f).dp, y = (dragDelta.y / 3f).dp)
                .size(18.dp)
                .background(Color(0xFFFF3B30), CircleShape)
        )
    }
}
