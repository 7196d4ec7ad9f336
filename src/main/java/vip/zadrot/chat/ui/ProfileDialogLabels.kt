package vip.zadrot.chat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Button labels of the profile view's dialogs, held once instead of a new lambda per composition. */
internal object ProfileDialogLabels {
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Скасувати", fontSize = 12.sp) }
    val confirmLabel: @Composable RowScope.() -> Unit = { Text("Підтвердити", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
}
