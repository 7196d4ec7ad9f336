/*
 * Shows a confirmation card for a one-time birthday choice, with a title, the given date label, a
 * note on later changes, and cancel and confirm buttons. Both buttons close the card by setting
 * the shared `confirm` flag to false. Only confirm then passes the current day, month and year
 * states to `social.saveBirthday`, and it reads them when the button is clicked.
 */
package vip.zadrot.chat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.zadrot.chat.ui.theme.tfGold
import vip.zadrot.chat.ui.theme.tfMuted
import vip.zadrot.chat.ui.theme.tfText

/**
 * Dialog body as a composable function value. The sentence shows `dateLabel` as given and never
 * derives it from d, m and y, so the caller must keep them in agreement.
 */
class BirthdayConfirmDialogContent(
    private val dateLabel: String,
    private val social: SocialViewModel,
    private val confirm: MutableState<Boolean>,
    private val d: MutableState<Int>,
    private val m: MutableState<Int>,
    private val y: MutableState<Int>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.padding(20.dp)) {
            Text("Підтвердь дату", color = tfGold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.size(8.dp))
            Text("Ти вказуєш $dateLabel.", color = tfText, fontSize = 14.sp)
            Spacer(Modifier.size(6.dp))
            Text("Дату можна вказати лише один раз — далі змінити зможе тільки адмін.", color = tfMuted, fontSize = 12.sp)
            Spacer(Modifier.size(14.dp))
            // Each button gets `weight(1f)`, so the two split the row width equally after the 8 dp
            // gap.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel only clears the flag, and `d`, `m` and `y` keep their values if the card
                // is shown again.
                OutlinedButton(
                    onClick = { confirm.value = false },
                    modifier = Modifier.weight(1f),
                    content = ProfileDialogLabels.cancelLabel,
                )
                // The flag is cleared before `saveBirthday` runs, so the card closes whatever the
                // save does.
                Button(
                    onClick = {
                        confirm.value = false
                        social.saveBirthday(d.value, m.value, y.value)
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = tfGold,
                        contentColor = Color(0xFF2A2118),
                    ),
                    content = ProfileDialogLabels.confirmLabel,
                )
            }
        }
    }
}
