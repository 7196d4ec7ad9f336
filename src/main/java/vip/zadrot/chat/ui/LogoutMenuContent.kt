/*
 * Fills a dropdown menu with two items, About and logout. Each click first closes the menu through
 * the shared menuOpen state, then either raises showAbout or calls vm.logout().
 */
package vip.zadrot.chat.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LogoutMenuContent(
    private val vm: ChatViewModel,
    private val menuOpen: MutableState<Boolean>,
    private val showAbout: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        DropdownMenuItem(
            text = { Text("Про застосунок") },
            onClick = {
                menuOpen.value = false
                showAbout.value = true
            },
        )
        // Apart from closing the menu, this item changes no local state; the logout itself is left
        // entirely to vm.
        DropdownMenuItem(
            text = { Text("Вийти") },
            onClick = {
                menuOpen.value = false
                vm.logout()
            },
        )
    }
}
