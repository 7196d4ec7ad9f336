package vip.zadrot.chat.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.zadrot.chat.ui.theme.tfMuted

/**
 * Picks the label by count. One or two names are shown by name, and three or more show only the
 * number. An empty list yields an empty string.
 */
private fun typingLabel(names: List<String>): String = when {
    names.isEmpty() -> ""
    names.size == 1 -> "${names[0]} \u043f\u0438\u0448\u0435\u2026"
    names.size == 2 -> "${names[0]} \u0456 ${names[1]} \u043f\u0438\u0448\u0443\u0442\u044c\u2026"
    else -> "${names.size} \u043b\u044e\u0434\u0435\u0439 \u043f\u0438\u0448\u0443\u0442\u044c\u2026"
}

@Composable
private fun TypingRow(names: List<String>) {
    // With nobody typing, the row emits nothing, so it takes no space.
    if (names.isEmpty()) return
    val label = when {
        names.size == 1 -> "${names[0]} \u043f\u0438\u0448\u0435\u2026"
        names.size == 2 -> "${names[0]} \u0456 ${names[1]} \u043f\u0438\u0448\u0443\u0442\u044c\u2026"
        else -> "${names.size} \u043b\u044e\u0434\u0435\u0439 \u043f\u0438\u0448\u0443\u0442\u044c\u2026"
    }
    Text(label, color = tfMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp))
}
