/*
 * Shows the sign-in screen, which holds either an intro with a button or a full-screen WebView.
 * The WebView loads ChatApi.STEAM_LOGIN_URL and is watched by SteamLoginClient, which checks every
 * navigation and every finished page. On the first URL that starts with ChatApi.BASE and has no
 * "action=steam_login", it reads the cookies stored for BASE and hands them over once.
 * SignInScreen then closes the WebView and passes the cookies to vm.onSteamLoginResult. Messages
 * in vm.snackbar are shown at the bottom and then cleared.
 */
package vip.zadrot.chat.ui

import android.annotation.SuppressLint
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import vip.zadrot.chat.R
import vip.zadrot.chat.data.ChatApi
import vip.zadrot.chat.ui.theme.chatBackground
import vip.zadrot.chat.ui.theme.tfBg
import vip.zadrot.chat.ui.theme.tfGold
import vip.zadrot.chat.ui.theme.tfMuted

/** True once the sign-in page has sent the WebView back to the app's own site (not the login callback). */
fun isSignInReturn(url: String?): Boolean =
    url != null && url.startsWith(ChatApi.BASE) && !url.contains("action=steam_login")

/** Hands the site's cookies over, once, when the sign-in WebView comes back to [ChatApi.BASE]. */
class SteamLoginClient(private val onCookies: (String?) -> Unit) : WebViewClient() {
    // Both shouldOverrideUrlLoading and onPageFinished can see the same return URL, and this flag
    // keeps onCookies from firing twice.
    private var done = false

    /** Returns true when [url] is the way back; the cookies go out on the first such URL only. */
    fun check(url: String?): Boolean {
        if (!isSignInReturn(url)) return false
        if (!done) {
            done = true
            // CookieManager.getCookie returns null when no cookie is stored for BASE, and that
            // null is passed on as is.
            onCookies(CookieManager.getInstance().getCookie(ChatApi.BASE))
        }
        // This stays true after done is set, so every later return URL is also kept out of the
        // WebView.
        return true
    }

    // The redirect to the base URL is caught here, so the site's own page never loads in the WebView.
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        check(request?.url?.toString())

    // Fallback for a return that is not reported as a navigation (e.g. the first page already is it).
    override fun onPageFinished(view: WebView?, url: String?) {
        // The boolean result is ignored here because the page has already loaded.
        check(url)
    }
}

@Composable
fun SignInScreen(vm: ChatViewModel) {
    // This is plain remember, not rememberSaveable, so recreating the activity resets it to false
    // and drops an open sign-in page.
    var webOpen by remember { mutableStateOf(false) }
    val snackbarHost = remember { SnackbarHostState() }
    // The effect is keyed on the message itself. showSnackbar suspends until the snackbar is
    // dismissed, and clearing the field afterwards restarts the effect with null, which does
    // nothing.
    LaunchedEffect(vm.snackbar) {
        vm.snackbar?.let {
            snackbarHost.showSnackbar(it)
            vm.snackbar = null
        }
    }
    // Back is taken over only while the WebView is open; otherwise it goes to the default
    // handling.
    BackHandler(enabled = webOpen) { webOpen = false }

    Box(
        Modifier
            .fillMaxSize()
            .chatBackground()
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // Setting webOpen to false removes the AndroidView, so each reopening builds a new WebView
        // and a new SteamLoginClient whose done flag starts false.
        if (webOpen) {
            Column(Modifier.fillMaxSize()) {
                TopBar(title = "Вхід через Steam", onBack = { webOpen = false })
                SteamLoginWebView(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    onCookies = { cookies ->
                        webOpen = false
                        vm.onSteamLoginResult(cookies)
                    },
                )
            }
        } else {
            Column(
                Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.app_name), color = tfGold, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                Text(
                    "Увійди через свій акаунт Steam, щоб писати в чат.",
                    color = tfMuted,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(24.dp))
                Button(
                    onClick = { webOpen = true },
                    colors = ButtonDefaults.buttonColors(containerColor = tfGold, contentColor = tfBg),
                ) { Text("Увійти через Steam", fontWeight = FontWeight.Bold) }
            }
        }
        // The host is the Box's last child, so it draws above either branch.
        SnackbarHost(hostState = snackbarHost, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * The lint warning is silenced for the javaScriptEnabled line below.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun SteamLoginWebView(modifier: Modifier, onCookies: (String?) -> Unit) {
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                // The sign-in pages need scripts and cookies.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // This setting is on the process-wide CookieManager, not on this WebView alone.
                CookieManager.getInstance().setAcceptCookie(true)
                // The factory runs once for each created view and there is no update block, so the
                // client keeps the onCookies lambda from that first composition.
                webViewClient = SteamLoginClient(onCookies)
                loadUrl(ChatApi.STEAM_LOGIN_URL)
            }
        },
    )
}
