/*
 * Shows a sticker button that asks the caller to load stickers and then opens a bottom sheet with
 * them in a grid of remote images. Whether the sheet is open is kept in local remembered state.
 * The sticker list comes from the caller, so the sheet redraws with whatever list arrives after
 * onLoad. Picking a sticker sends its id through onPick and closes the sheet in the same click.
 */
package vip.zadrot.chat.ui

import vip.zadrot.chat.data.ChatApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mood
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import vip.zadrot.chat.data.Sticker
import vip.zadrot.chat.ui.theme.tfMuted
import vip.zadrot.chat.ui.theme.tfPanel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StickerButton(
    stickers: List<Sticker>,
    enabled: Boolean,
    onLoad: () -> Unit,
    onPick: (Long) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // skipPartiallyExpanded makes the sheet open at full height instead of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    IconButton(
        enabled = enabled,
        onClick = { onLoad(); open = true },
    ) {
        Icon(Icons.Default.Mood, contentDescription = "Стікер")
    }

    if (open) {
        ModalBottomSheet(
            onDismissRequest = { open = false },
            sheetState = sheetState,
            containerColor = tfPanel,
        ) {
            // An empty list, including one that is still loading, shows the placeholder text
            // instead of the grid.
            if (stickers.isEmpty()) {
                Text(
                    "Стікерів ще немає",
                    color = tfMuted,
                    modifier = Modifier.padding(24.dp),
                )
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(84.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 380.dp)
                        .padding(8.dp),
                ) {
                    // Ids must be unique, because the lazy grid throws on duplicate keys.
                    items(stickers, key = { it.id }) { s ->
                        Box(
                            modifier = Modifier.padding(6.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            AsyncImage(
                                model = ChatApi.STICKERS + s.filename,
                                contentDescription = s.name,
                                modifier = Modifier
                                    .size(76.dp)
                                    .clickable { onPick(s.id); open = false },
                            )
                        }
                    }
                }
            }
        }
    }
}
