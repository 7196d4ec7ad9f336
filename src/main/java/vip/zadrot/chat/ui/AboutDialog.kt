package vip.zadrot.chat.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import vip.zadrot.chat.R
import vip.zadrot.chat.ui.theme.tfGold
import vip.zadrot.chat.ui.theme.tfMuted
import vip.zadrot.chat.ui.theme.tfPanel
import vip.zadrot.chat.ui.theme.tfText

/** «Про застосунок»: назва, встановлена версія і остання з сервера. */
@Composable
fun AboutDialog(model: ChatViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The installed version is the one in the package info, not the server's.
    val installed = remember {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: "?"
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрити", color = tfGold) } },
        title = { Text(stringResource(R.string.app_name), color = tfGold) },
        text = {
            Column {
                Text("Версія $installed", color = tfText)
                // Known only after the server answered get_app_version.
                model.latestVersion?.let { Text("Остання версія: ${it.versionName}", color = tfMuted) }
            }
        },
        containerColor = tfPanel,
    )
}
