// Stand-in for the Haze library (dev.chrisbanes.haze), which no registry here serves:
// only the members the app calls, drawing a plain tint where the library would blur.
package dev.chrisbanes.haze

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape

/** Links a blur source (haze) to its glass panels (hazeChild); the stand-in keeps no state. */
class HazeState

class HazeStyle(val tint: Color)

object HazeDefaults {
    fun style(backgroundColor: Color): HazeStyle = HazeStyle(backgroundColor.copy(alpha = 0.7f))
}

/** Marks the blur source; the stand-in draws it unchanged. */
fun Modifier.haze(state: HazeState): Modifier = this

fun Modifier.hazeChild(state: HazeState, style: HazeStyle): Modifier =
    hazeChild(state, RectangleShape, style)

fun Modifier.hazeChild(state: HazeState, shape: Shape, style: HazeStyle): Modifier =
    background(style.tint, shape)
