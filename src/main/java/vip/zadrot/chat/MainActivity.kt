/*
 * Hosts the whole Compose UI. It shows a spinner, the sign-in screen or the signed-in screens,
 * depending on chat.authState. Once signed in, a stack of route strings is laid over the chat
 * screen: push and pop keep it, and the social ViewModel loads the profile the top route needs. A
 * notification's DM target arrives through openFromIntent as a pending value on chat, which
 * SignedIn consumes and turns into a route, so a tap made while signed out waits for sign-in.
 */
package vip.zadrot.chat

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vip.zadrot.chat.ui.AuthState
import vip.zadrot.chat.ui.ChatScreen
import vip.zadrot.chat.ui.ChatViewModel
import vip.zadrot.chat.ui.DmInboxScreen
import vip.zadrot.chat.ui.DmThreadScreen
import vip.zadrot.chat.ui.FriendsScreen
import vip.zadrot.chat.ui.ProfileScreen
import vip.zadrot.chat.ui.SignInScreen
import vip.zadrot.chat.ui.SocialViewModel
import vip.zadrot.chat.ui.theme.tfBg
import vip.zadrot.chat.ui.theme.tfGold
import vip.zadrot.chat.ui.theme.tfMuted

/** The one activity: the chat and the screens it opens, kept as a back stack of routes. */
class MainActivity : ComponentActivity() {
    /**
     * Activity-scoped, so both survive configuration changes.
     */
    private val chat: ChatViewModel by viewModels()
    private val social: SocialViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Covers the launching intent; onNewIntent covers later ones when this activity is reused.
        openFromIntent(intent)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = tfGold, background = tfBg)) {
                when (chat.authState) {
                    AuthState.CHECKING -> Checking()
                    AuthState.LOGGED_OUT -> SignInScreen(chat)
                    AuthState.LOGGED_IN -> SignedIn()
                }
            }
        }
    }

    // The chat polls only in the foreground; in the background ChatPoller takes over (ChatApp).
    override fun onStart() {
        super.onStart()
        // While signed out, no foreground polling starts here.
        if (chat.authState == AuthState.LOGGED_IN) chat.startPolling()
    }

    override fun onStop() {
        // Stopped before super.onStop, where the app's onActivityStopped callback runs and may
        // schedule ChatPoller.
        chat.stopPolling()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openFromIntent(intent)
    }

    // A DM push carries its sender: the chat opens that thread once signed in.
    private fun openFromIntent(intent: Intent?) {
        intent?.getStringExtra(EXTRA_OPEN_DM)?.let { chat.requestOpenDm(it) }
    }

    @Composable
    private fun Checking() {
        Column(
            Modifier.fillMaxSize().background(tfBg),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(color = tfGold)
            Spacer(Modifier.height(12.dp))
            Text("Перевірка сесії…", color = tfMuted)
        }
    }

    @Composable
    private fun SignedIn() {
        // Routes: "friends", "dms", "dm:<user>", "profile:<user>"; the chat lies under them all.
        val stack = remember { mutableStateListOf<String>() }
        // Ignores a route equal to the top one, so a double tap adds it once; the same route
        // deeper down can still be pushed, e.g. profile:a, dm:a, profile:a.
        val push: (String) -> Unit = { route -> if (stack.lastOrNull() != route) stack.add(route) }
        val pop: () -> Unit = {
            if (stack.removeLastOrNull()?.startsWith("profile:") == true) social.closeProfile()
            // A profile left under the one just closed is shown again.
            stack.lastOrNull()?.takeIf { it.startsWith("profile:") }?.let { social.openProfile(it.removePrefix("profile:")) }
        }
        // The profile is loaded before its route is pushed. ProfileScreen takes no user, so the
        // route's name is used only by pop and by the duplicate check.
        val openProfile: (String) -> Unit = { social.openProfile(it); push("profile:$it") }
        val openDm: (String) -> Unit = { push("dm:$it") }
        // Enabled only above the chat; on the bare chat, back falls through to the default
        // handling.
        BackHandler(enabled = stack.isNotEmpty()) { pop() }
        val pendingDm = chat.pendingDmOpen
        // Keyed on the pending user. It is consumed before navigating, so the same value doesn't
        // open the thread twice; if that thread is already on top, push does nothing.
        LaunchedEffect(pendingDm) {
            if (pendingDm != null) { chat.consumePendingDmOpen(); openDm(pendingDm) }
        }
        // null means an empty stack, so the chat itself is shown.
        val route = stack.lastOrNull()
        when {
            route == null -> ChatScreen(chat, onOpenFriends = { push("friends") },
                onOpenDms = { push("dms") }, onUserClick = openProfile)
            route == "friends" -> FriendsScreen(social, onBack = pop, onOpenProfile = openProfile, onOpenDm = openDm)
            route == "dms" -> DmInboxScreen(social, onBack = pop, onOpenDm = openDm)
            route.startsWith("dm:") -> DmThreadScreen(social, route.removePrefix("dm:"), onBack = pop,
                onOpenProfile = openProfile)
            route.startsWith("profile:") -> ProfileScreen(social, chat, onBack = pop, onOpenDm = openDm)
        }
    }

    companion object {
        /** Intent extra with the user whose DM thread a notification opens. */
        const val EXTRA_OPEN_DM = "open_dm"
    }
}
