package vip.zadrot.chat.ui.theme

import androidx.compose.foundation.background
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Dark warm palette: light text on dark panels, gold accents.
val tfBg = Color(0xFF1B1714)
val tfBg2 = Color(0xFF25201B)
val tfBgDark = Color(0xFF100D0B)
val tfPanel = Color(0xFF2E2721)
val tfPanel2 = Color(0xFF3A322A)
val tfText = Color(0xFFF1E7D6)
val tfMuted = Color(0xFFA89A86)
val tfGold = Color(0xFFE0B03C)
val tfGreen = Color(0xFF6BC46B)
val tfRed = Color(0xFFD9534F)
val tfError = Color(0xFFFF6B5E)

/** The chat's backdrop: a dark vertical gradient behind the lists. */
fun Modifier.chatBackground(): Modifier =
    background(Brush.verticalGradient(listOf(tfBg2, tfBg, tfBgDark)))

/** Gold/black diagonal warning stripes, [stripe] wide each. */
fun Modifier.hazardStripe(stripe: Dp = 6.dp): Modifier = drawBehind {
    drawRect(tfBgDark)
    val w = stripe.toPx()
    var x = -size.height
    while (x < size.width) {
        val p = Path().apply {
            moveTo(x, size.height); lineTo(x + w, size.height)
            lineTo(x + w + size.height, 0f); lineTo(x + size.height, 0f); close()
        }
        drawPath(p, tfGold)
        x += 2 * w
    }
}

/** Colours of the text fields in the formatting dialogs. */
@Composable
fun formatFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = tfText, unfocusedTextColor = tfText,
    focusedBorderColor = tfGold, unfocusedBorderColor = tfMuted,
    cursorColor = tfGold, focusedContainerColor = tfBg2, unfocusedContainerColor = tfBg2,
)
