/*
 * The customer's signature drawn with a finger: the strokes live in a SignatureState, the pad
 * draws them as they grow, and the state turns them into the PNG (base64) the contract signature
 * sends.
 */
package it.selvitro.rental.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import java.io.ByteArrayOutputStream

/** The strokes of a signature, in the pad's pixels, and the pad's size. */
internal class SignatureState {
    val strokes = mutableStateListOf<List<Offset>>()
    var size by mutableStateOf(IntSize.Zero)

    /** The strokes in black on white, as a PNG in base64 without line breaks. */
    fun pngBase64(): String {
        val bitmap = Bitmap.createBitmap(size.width.coerceAtLeast(1), size.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        canvas.drawColor(android.graphics.Color.WHITE)
        val paint = Paint().apply {
            color = android.graphics.Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = 5f
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
        }
        strokes.forEach { s -> s.zipWithNext { a, b -> canvas.drawLine(a.x, a.y, b.x, b.y, paint) } }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}

/** A box to sign in with a finger; each drag adds a stroke to [state]. */
@Composable
internal fun SignaturePad(state: SignatureState, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(12.dp)
    Canvas(
        modifier.fillMaxWidth().height(180.dp).clip(shape).background(BkColor.card2).border(1.dp, BkColor.border, shape)
            .onSizeChanged { state.size = it }
            .pointerInput(state) {
                detectDragGestures(
                    onDragStart = { state.strokes.add(listOf(it)) },
                    onDrag = { change, _ ->
                        change.consume()
                        val last = state.strokes.lastIndex
                        if (last >= 0) state.strokes[last] = state.strokes[last] + change.position
                    },
                )
            },
    ) {
        state.strokes.forEach { s ->
            s.zipWithNext { a, b -> drawLine(BkColor.ink, a, b, strokeWidth = 4.dp.toPx(), cap = StrokeCap.Round) }
        }
    }
}
