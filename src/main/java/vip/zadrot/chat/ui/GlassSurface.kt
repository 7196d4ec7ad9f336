package vip.zadrot.chat.ui

import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import vip.zadrot.chat.ui.theme.tfBg
import vip.zadrot.chat.ui.theme.tfText

/**
 * Translucent panel of the bars over the lists. [alpha] is the tint's opacity: the lower it is,
 * the more of the blurred content (hazeChild in [modifier]) shows through.
 */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    alpha: Float,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = shape,
        color = tfBg.copy(alpha = alpha),
        contentColor = tfText,
        content = content,
    )
}

/**
 * Blurs what lies behind the dialog window this is composed in (a sheet or dialog).
 * Window blur exists from Android 12; older systems keep the plain dim.
 */
@Composable
fun BlurBehindWindow(radius: Int = 40) {
    val view = LocalView.current
    DisposableEffect(view) {
        // The sheet's window is held by one of the view's ancestors.
        val window = generateSequence<Any>(view) { (it as? View)?.parent }
            .filterIsInstance<DialogWindowProvider>()
            .firstOrNull()?.window
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
            window.attributes = window.attributes.also { it.blurBehindRadius = radius }
        }
        onDispose { }
    }
}
