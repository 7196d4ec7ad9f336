/*
 * Builds the direct-message input bar inside a Box: a text field bound to the view model's draft,
 * an attach button that opens the system photo picker, and a send button. The field reads
 * social.dmInput and reports each edit through onDmInput, and the send button calls dmSend. While
 * dmSending is true, a spinner fills the field's trailing slot and both buttons are disabled, so
 * no second send or attach can start mid-send. The caller owns the picker launcher and receives
 * the chosen Uri.
 */
package vip.zadrot.chat.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import vip.zadrot.chat.ui.theme.tfGold
import vip.zadrot.chat.ui.theme.tfText

/**
 * Declared on BoxScope, so it can only be called from inside a Box.
 */
@Composable
internal fun BoxScope.DmComposerRow(
    social: SocialViewModel,
    imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) gives the field whatever width the two fixed-size buttons and the spacer
        // leave over.
        TextField(
            value = social.dmInput,
            onValueChange = social::onDmInput,
            modifier = Modifier.weight(1f),
            placeholder = { Text("Сообщение") },
            // The DM's sticker picker sits in the field's leading slot. It is called, not passed:
            // Compose can't invoke a class with a composable supertype as a lambda.
            leadingIcon = { StickerPickerContent(social).invoke() },
            trailingIcon = {
                if (social.dmSending) {
                    // Shown only while a send is in flight. The slot stays empty otherwise, so the
                    // field gets no trailing padding when idle.
                    CircularProgressIndicator(
                        Modifier.size(18.dp),
                        color = tfGold,
                        strokeWidth = 2.dp
                    )
                }
            },
            maxLines = 4,
            shape = RoundedCornerShape(10.dp),
            colors = TextFieldDefaults.colors(
                focusedTextColor = tfText,
                unfocusedTextColor = tfText,
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                cursorColor = tfGold,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )
        Spacer(Modifier.width(2.dp))
        // Launches the picker with the ImageOnly filter. The chosen Uri, or null on cancel, goes
        // to the callback the caller registered with the launcher.
        IconButton(
            onClick = {
                imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            enabled = !social.dmSending
        ) {
            Icon(
                Icons.Default.Image,
                "Прикрепить фото или видео",
                tint = tfGold
            )
        }
        // Enabled only when idle and the draft has a non-whitespace character. For example, a
        // draft of "   " keeps it disabled.
        IconButton(
            onClick = social::dmSend,
            enabled = !social.dmSending && social.dmInput.text.isNotBlank()
        ) {
            Icon(
                Icons.Default.Send,
                "Отправить",
                tint = tfGold
            )
        }
    }
}
