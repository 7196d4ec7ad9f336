/*
 * Renders the friends screen. On entry it resets the search and asks SocialViewModel to load
 * friends, then shows search results when the trimmed query has at least two characters, and
 * otherwise the incoming, outgoing and friends lists. All data comes from the view model, and
 * every action goes either to the view model or to the navigation callbacks, so the screen holds
 * only its own snackbar host. TopBar, ListRowSurface, SectionHeader and FriendRow are shared
 * pieces: FriendRow wraps ListRowSurface with an avatar, a name, an online label and a trailing
 * slot filled in by the caller.
 */
package vip.zadrot.chat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import vip.zadrot.chat.data.FriendUser
import vip.zadrot.chat.ui.theme.chatBackground
import vip.zadrot.chat.ui.theme.tfGold
import vip.zadrot.chat.ui.theme.tfGreen
import vip.zadrot.chat.ui.theme.tfMuted
import vip.zadrot.chat.ui.theme.tfRed
import vip.zadrot.chat.ui.theme.tfText

@Composable
fun FriendsScreen(
    social: SocialViewModel,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenDm: (String) -> Unit,
) {
    // Keyed on Unit, so this runs once each time the screen enters composition and not on every
    // recomposition. Clearing the search first means the screen opens on the friend lists rather
    // than on results left over from an earlier search.
    LaunchedEffect(Unit) {
        social.clearSearch()
        social.loadFriends()
    }
    // Row and search actions report failures through social.snackbar, shown here as on ProfileScreen.
    val snackbarHost = remember { SnackbarHostState() }
    // Keyed on the message itself, so each new non-null message restarts the effect. showSnackbar
    // suspends until the snackbar is dismissed, and only then is the field reset to null, which
    // lets the same text fire again later. A message that changes while one is on screen cancels
    // the effect and restarts it with the new text.
    LaunchedEffect(social.snackbar) {
        social.snackbar?.let {
            snackbarHost.showSnackbar(it)
            social.snackbar = null
        }
    }

    val friendsData = social.friends
    // Example: a query of " a " trims to "a", length 1, so the friend lists stay visible; "ab"
    // switches to search mode. The text field still shows the untrimmed query.
    val searchMode = social.searchQuery.trim().length >= 2

    // imePadding keeps the search field and lists above the on-screen keyboard, alongside the
    // status-bar and navigation-bar insets.
    Box(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .imePadding()
            .navigationBarsPadding()
            .chatBackground(),
    ) {
        Column(Modifier.fillMaxSize()) {
            // ── Шапка ──
            TopBar(title = "Друзі", onBack = onBack)

            // ── Поиск ──
            SearchBar(social = social)

            // ── Содержимое: Поиск ИЛИ Список друзей ──
            if (searchMode) {
                SearchResults(social = social, onOpenProfile = onOpenProfile)
            } else {
                // The spinner appears only when nothing has loaded yet; once friendsData is
                // non-null, a reload keeps the old lists on screen. If loading has finished and
                // the data is still null, the lists render empty with the no-friends text.
                if (social.friendsLoading && friendsData == null) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = tfGold)
                    }
                } else {
                    LazyColumn(Modifier.fillMaxSize()) {
                        // orEmpty lets missing data render as empty sections instead of needing
                        // null checks below.
                        val incoming = friendsData?.incoming.orEmpty()
                        val outgoing = friendsData?.outgoing.orEmpty()
                        val friends = friendsData?.friends.orEmpty()
                        // The incoming and outgoing sections appear only when they have entries,
                        // while the friends header at 135 is always shown, even with a count of 0.
                        if (incoming.isNotEmpty()) {
                            item { SectionHeader("Вхідні (${incoming.size})") }
                            // LazyColumn keys must be unique across the whole list, so each
                            // section adds its own prefix; a username that appears in both
                            // incoming and friends still gets two distinct keys.
                            items(incoming, key = { "in_${it.username}" }) { u ->
                                FriendRow(
                                    u = u,
                                    onClick = { onOpenProfile(u.username) },
                                    trailing = {
                                        IconButton(onClick = { social.respondRequest(u.username, true) }) {
                                            Icon(Icons.Default.Check, null, tint = tfGreen)
                                        }
                                        IconButton(onClick = { social.respondRequest(u.username, false) }) {
                                            Icon(Icons.Default.Close, null, tint = tfRed)
                                        }
                                    },
                                )
                            }
                        }
                        if (outgoing.isNotEmpty()) {
                            item { SectionHeader("Відправлені (${outgoing.size})") }
                            items(outgoing, key = { "out_${it.username}" }) { u ->
                                FriendRow(
                                    u = u,
                                    onClick = { onOpenProfile(u.username) },
                                    trailing = {
                                        IconButton(onClick = { social.cancelRequest(u.username) }) {
                                            Icon(Icons.Default.Close, null, tint = tfRed)
                                        }
                                    },
                                )
                            }
                        }
                        item {
                            SectionHeader(
                                "Друзі (${friends.size})",
                            )
                        }
                        if (friends.isEmpty()) {
                            item {
                                Text(
                                    "Поки що друзів немає",
                                    color = tfMuted,
                                    fontSize = 14.sp,
                                    modifier = Modifier.padding(16.dp),
                                )
                            }
                        }
                        // Here a tap on the row opens the DM and the person icon opens the
                        // profile, whereas in the two request sections a tap on the row opens the
                        // profile.
                        items(friends, key = { "fr_${it.username}" }) { u ->
                            FriendRow(
                                u = u,
                                onClick = { onOpenDm(u.username) },
                                trailing = {
                                    IconButton(onClick = { onOpenProfile(u.username) }) {
                                        Icon(Icons.Default.Person, null, tint = tfText)
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
        // Placed after the Column inside the Box, so it draws above the content at the bottom
        // centre.
        SnackbarHost(hostState = snackbarHost, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
private fun SearchBar(social: SocialViewModel) {
    // The field is controlled: it always shows social.searchQuery, so typed text appears only if
    // onSearchQueryChange stores it back in the view model.
    OutlinedTextField(
        value = social.searchQuery,
        onValueChange = { social.onSearchQueryChange(it) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        placeholder = { Text("Код або нік") },
        leadingIcon = { Icon(Icons.Default.Search, null, tint = tfMuted) },
        trailingIcon = {
            if (social.searchQuery.isNotEmpty()) {
                IconButton(onClick = { social.clearSearch() }) {
                    Icon(Icons.Default.Close, null, tint = tfText)
                }
            }
        },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = tfText,
            unfocusedTextColor = tfText,
            cursorColor = tfGold,
            focusedBorderColor = tfGold,
            unfocusedBorderColor = tfMuted,
        ),
    )
}

@Composable
private fun SearchResults(
    social: SocialViewModel,
    onOpenProfile: (String) -> Unit,
) {
    // Branch order matters. The spinner shows only while a search runs with nothing found yet;
    // once results exist they stay visible even during a new search. An empty list with no search
    // running shows the not-found text.
    when {
        social.searching && social.searchResults.isEmpty() -> {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = tfGold)
            }
        }
        social.searchResults.isEmpty() -> {
            Text(
                "Нікого не знайдено",
                color = tfMuted,
                modifier = Modifier.padding(16.dp),
            )
        }
        else -> {
            LazyColumn(Modifier.fillMaxSize()) {
                item { SectionHeader("Результати (${social.searchResults.size})") }
                // The row is SearchItemsContent: its online state and action follow the result itself,
                // whose status friendAction patches in place.
                val results = social.searchResults
                // Items are built by index over the captured results list, and each key is taken
                // from the username at that index with an "s_" prefix.
                items(results.size, key = { "s_${results[it].username}" }) { i ->
                    SearchItemsContent(results, onOpenProfile, social).invoke(this, i)
                }
            }
        }
    }
}

/**
 * Общая шапка экрана: кнопка назад + заголовок золотом, справа — необязательный trailing.
 */
@Composable
fun TopBar(
    title: String,
    onBack: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
) {
    GlassSurface(Modifier.fillMaxWidth(), alpha = 0.93f) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null, tint = tfText)
            }
            // weight(1f) gives the title all the remaining width, which pushes the optional
            // trailing content to the right edge.
            Text(
                title,
                color = tfGold,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).padding(start = 4.dp),
            )
            if (trailing != null) trailing()
        }
    }
}

/** Кликабельная полупрозрачная строка списка со скруглёнными углами. */
@Composable
fun ListRowSurface(
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // Modifier order sets the layout. The outer padding spaces the rows apart, and clip comes
    // before background and clickable, so both the fill and the touch ripple follow the rounded
    // corners. The inner padding comes after clickable, so the whole padded area responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 3.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.05f))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

@Composable
internal fun SectionHeader(s: String) {
    Text(
        s,
        color = tfMuted,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

@Composable
internal fun FriendRow(
    u: FriendUser,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit,
) {
    ListRowSurface(onClick = onClick) {
        // isOnline drives both the avatar and the status label below, so the two always agree.
        UserAvatar(u.steamAvatar, u.username, size = 42.dp, online = u.isOnline)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(u.username, color = tfText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // Online users get the green "онлайн" label, and everyone else gets the muted "офлайн"
            // label.
            Text(
                if (u.isOnline) "онлайн" else "офлайн",
                color = if (u.isOnline) tfGreen else tfMuted,
                fontSize = 12.sp,
            )
        }
        // Because the text column is weighted, the trailing buttons always sit at the right end of
        // the row.
        trailing()
    }
}
