/*
 * Renders the main chat room: a blurred header with the title, typing or online status and
 * navigation icons, a lazy list of messages, a jump-to-bottom button with an unread badge, and a
 * bottom column with the reply preview, mention suggestions, formatting bar and input bar. All
 * chat data is read from ChatViewModel's observable properties, and every user action goes back
 * through its methods. The screen itself keeps only view state: scroll position, the recording
 * flag, which dialogs are open, and the measured heights of the header and bottom panel. Those
 * heights become the list's content padding, so messages scroll under both bars while the haze
 * blur samples the list. When the "older" item is present, every message index shifts by one, and
 * the scroll code depends on that headerOffset.
 */
package vip.zadrot.chat.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.outlined.Message
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import dev.chrisbanes.haze.HazeDefaults
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.haze
import dev.chrisbanes.haze.hazeChild
import kotlinx.coroutines.launch
import vip.zadrot.chat.R
import vip.zadrot.chat.data.VoiceRecorder
import vip.zadrot.chat.ui.theme.tfBg
import vip.zadrot.chat.ui.theme.tfBgDark
import vip.zadrot.chat.ui.theme.tfGold
import vip.zadrot.chat.ui.theme.tfGreen
import vip.zadrot.chat.ui.theme.tfMuted
import vip.zadrot.chat.ui.theme.tfPanel
import vip.zadrot.chat.ui.theme.tfRed
import vip.zadrot.chat.ui.theme.tfText
import vip.zadrot.chat.ui.theme.chatBackground
import vip.zadrot.chat.ui.theme.hazardStripe

// ===============================================================
//  ГЛАВНЫЙ ЭКРАН
// ===============================================================
@Composable
fun ChatScreen(
    vm: ChatViewModel,
    onOpenFriends: () -> Unit = {},
    onOpenDms: () -> Unit = {},
    onUserClick: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Remembered so the snackbar queue and the one currently showing survive recomposition.
    val snackbarHost = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    // One recorder per time the screen enters composition, built with the context seen on the
    // first composition and reused after that.
    val recorder = remember { VoiceRecorder(context) }
    // Leaving the chat drops a recording still running, so the microphone is not held.
    DisposableEffect(recorder) { onDispose { recorder.cancel() } }
    // Kept as state objects too: the mic toggle and the ⋮ menu entries write them from outside.
    val recordingState = remember { mutableStateOf(false) }
    var recording by recordingState
    val menuOpenState = remember { mutableStateOf(false) }
    var menuOpen by menuOpenState
    // URL of the image shown in the full-screen viewer; null means no viewer.
    var viewImage by remember { mutableStateOf<String?>(null) }
    // Whether the online-users sheet is open; the header's logo and title row sets it.
    var onlineOpen by remember { mutableStateOf(false) }
    val aboutState = remember { mutableStateOf(false) }
    // Delegated from aboutState, so a write from the menu content and the `about = false` in the
    // dialog's dismiss both change the same value.
    var about by aboutState
    val scope = rememberCoroutineScope()

    // Any non-null mute record counts as muted. It disables input, hides mention suggestions and
    // shows the banner.
    val muted = vm.mute != null
    // Если ещё можно грузить старое — показываем шапку, и все индексы сдвигаем на 1.
    val headerOffset = if (vm.hasMoreOlder && vm.messages.isNotEmpty()) 1 else 0
    // Example: hasMoreOlder with 50 messages gives headerOffset 1, itemCount 51 and lastIndex 50.
    // An empty list gives itemCount 0, and lastIndex is clamped to 0 so the scroll call never gets
    // -1.
    val itemCount = headerOffset + vm.messages.size
    val lastIndex = maxOf(itemCount - 1, 0)

    // --- «Прилипание к низу» и непрочитанные ---
    // atBottom считается через derivedStateOf, а не на каждый ребёнок.
    val atBottom by remember {
        derivedStateOf {
            // «Внизу» — если виден последний элемент списка (или список пуст).
            val info = listState.layoutInfo
            val lastVisible = info.visibleItemsInfo.lastOrNull()
            // totalItemsCount includes the "older" item, so this compares against the real last
            // item. Example: 51 items with last visible index 50 gives true; last visible 48 gives
            // false. An empty or not-yet-laid-out list counts as at the bottom.
            lastVisible == null || lastVisible.index >= info.totalItemsCount - 1
        }
    }
    // Stays 0 until the user has been at the bottom once. While it is 0, unreadCount is forced to
    // 0, so the first load never shows every message as unread.
    var lastSeenId by remember { mutableStateOf(0L) }
    val newestId = vm.newestId
    // Непрочитанные считаем, только когда уже есть просмотренное самое новое сообщение.
    val unreadCount = remember(newestId, lastSeenId, vm.messages.size) {
        // Counts messages newer than the last seen one. Example: lastSeenId 120 with ids up to 125
        // gives 5. It is recomputed only when one of the three keys changes.
        if (lastSeenId > 0) vm.messages.count { it.id > lastSeenId } else 0
    }
    // Как только ОКАЗАЛИСЬ внизу — запоминаем, что самое новое уже просмотрено.
    LaunchedEffect(atBottom, newestId) {
        // The effect restarts when atBottom flips or the newest id changes. A message that arrives
        // while the user is already at the bottom is marked seen at once and never adds to the
        // badge.
        if (atBottom) lastSeenId = vm.newestId
    }

    // При первом заходе и при появлении новых — в самый низ.
    // Но если пользователь сам проскроллил вверх (читает историю) — НЕ дёргаем.
    var didInitialScroll by remember { mutableStateOf(false) }
    // Keyed on vm.newestId, so this reruns only when that value changes. Loading older messages
    // that leave it unchanged does not move the scroll position.
    LaunchedEffect(vm.newestId) {
        if (vm.messages.isNotEmpty()) {
            // Same value as lastIndex when the list is non-empty: the index of the last message,
            // shifted by the header.
            val target = maxOf(headerOffset + vm.messages.size - 1, 0)
            if (!didInitialScroll) {
                listState.scrollToItem(target)   // первый вход — мгновенно в самый низ
                didInitialScroll = true
            } else {
                // Автоскролл вниз — только если уже близко к низу (не вырываем из истории).
                val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()
                // Example: target 50 with last visible 48 scrolls, while last visible 40 leaves
                // the user in the history. If nothing is visible, the index is taken as 0, so it
                // scrolls only when target is 2 or less.
                val nearBottom = (lastVisible?.index ?: 0) >= target - 2
                if (nearBottom) listState.animateScrollToItem(target)
            }
        }
    }

    // Показ снэкбаров (ошибки отправки)
    LaunchedEffect(vm.snackbar) {
        // showSnackbar suspends until the snackbar is dismissed or times out. Only then is
        // vm.snackbar cleared, and that key change restarts the effect and ends this run. Because
        // the key passes through null, the same text set again later shows again.
        vm.snackbar?.let {
            snackbarHost.showSnackbar(it)
            vm.snackbar = null
        }
    }

    // Выбор фото из галереи
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) vm.sendImage(uri)
    }
    // Разрешение на микрофон
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        onMicPermissionResult(recorder, vm, recordingState, ok)
    }

    // The result is ignored; the chat works the same whether notification permission is granted or
    // not.
    val notifPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Размытие фона под шапкой и полем ввода.
    val hazeState = remember { HazeState() }
    // Shared by the header and the input bar, so both blur the list behind them in the same way.
    val hazeStyle = HazeDefaults.style(backgroundColor = tfBg)
    // Converts the pixel heights reported by onSizeChanged to dp for padding.
    val density = LocalDensity.current
    // Высоты шапки и нижней панели — отступы для списка.
    var topH by remember { mutableStateOf(0.dp) }
    // Both heights start at 0, so the first frame has no list padding until the bars have been
    // measured.
    var bottomH by remember { mutableStateOf(0.dp) }

    // Просим разрешение на уведомления (Android 13+).
    LaunchedEffect(Unit) {
        // The runtime permission exists only from API 33, so older devices skip this. The Unit key
        // means the check runs once each time the screen enters composition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // The insets padding is applied before chatBackground, so the background fills only the area
    // inside the system bars. The header and bottom column sit at zIndex 2, the scroll button at 1
    // and the snackbar at 3, all above the list.
    Box(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .imePadding()         // поднимает ввод над клавиатурой
            .navigationBarsPadding()
            .chatBackground()
    ) {
        // Шапка поверх списка.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .zIndex(2f)
                .onSizeChanged { topH = with(density) { it.height.toDp() } }
        ) {
            // hazeChild makes this surface draw a blurred copy of what the haze source (the
            // LazyColumn) paints behind it.
            GlassSurface(
                Modifier
                    .fillMaxWidth()
                    .hazeChild(hazeState, hazeStyle),
                alpha = 0.3f
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 10.dp, top = 6.dp, end = 2.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // ЛЕВО: логотип + название. Тап — список тех, кто онлайн.
                    Row(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onlineOpen = true }
                            .padding(horizontal = 2.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A circular, faintly tinted backdrop for the logo.
                        Box(
                            Modifier
                                .size(38.dp)
                                .clip(CircleShape)
                                .background(Color.White.copy(alpha = 0.06f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Image(
                                painter = painterResource(R.drawable.ic_zadrot_logo),
                                contentDescription = null,
                                modifier = Modifier.size(30.dp)
                            )
                        }
                        Spacer(Modifier.width(10.dp))
                        Column {
                            // Ellipsized to one line so the right-hand icons keep their space.
                            Text("ZADROT Чат", color = tfGold, fontSize = 16.5.sp,
                                fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                            Spacer(Modifier.height(1.dp))
                            // When anyone is typing, their names replace the connection dot and
                            // online count.
                            val typingNow = vm.typing.map { it.username }
                            if (typingNow.isNotEmpty()) {
                                Text(typingLabel(typingNow), color = tfGreen, fontSize = 11.5.sp,
                                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                            } else {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The dot is green while vm.connected is true and red
                                    // otherwise.
                                    Box(Modifier.size(7.dp).clip(CircleShape)
                                        .background(if (vm.connected) tfGreen else tfRed))
                                    Spacer(Modifier.width(5.dp))
                                    Text("онлайн: ${vm.onlineCount}", color = tfMuted, fontSize = 11.5.sp)
                                }
                            }
                        }
                    }

                    // ПРАВО: друзья / ЛС как иконки с бейджем, и меню с «О программе».
                    IconWithBadge(Icons.Outlined.People, "Друзі", vm.friendRequests, onOpenFriends)
                    // Each icon gets a count for its badge: pending friend requests and unread
                    // direct messages.
                    IconWithBadge(Icons.AutoMirrored.Outlined.Message, "Особисті", vm.dmUnread, onOpenDms)

                    // Opens the dropdown. menuOpen is backed by menuOpenState, which the menu
                    // content also receives.
                    IconButton(onClick = { menuOpen = true }, Modifier.size(40.dp)) {
                        Text("⋮")
                    }
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // LogoutMenuContent returns a function, which is called here with the
                        // DropdownMenu's scope as receiver.
                        LogoutMenuContent(vm, menuOpenState, aboutState)(this)
                    }
                }
            }
            // The striped strip is inside the measured column, so it counts toward topH.
            Box(Modifier.fillMaxWidth().height(6.dp).hazardStripe())

            // Баннер бана (под хедером)
            if (muted) MuteBanner(vm.mute?.reason, vm.mute?.permanent == true)

            // Доступна новая версия — баннер с кнопкой на скачивание
            vm.updateInfo?.let { u ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(tfGreen)
                        .clickable { openApk(uriHandler, u) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The banner appears only while vm.updateInfo is non-null. Tapping the row
                    // opens the download, and the close button clears it through dismissUpdate.
                    Text("🔄 Вийшла нова версія ${u.versionName} — натисни, щоб оновити",
                        modifier = Modifier.weight(1f), color = Color.White, fontSize = 13.sp)
                    IconButton(onClick = { vm.dismissUpdate() }, modifier = Modifier.size(28.dp)) {
                        Text("✕")
                    }
                }
            }
        }

        // Список сообщений; отступы сверху и снизу — под шапку и нижнюю панель.
        val listPadding = PaddingValues(
            top = topH,
            bottom = bottomH,
        )
        // Fills the whole box and runs under both bars. The measured padding keeps the first and
        // last items reachable above and below them, and haze() makes the list the blur source.
        LazyColumn(
            Modifier
                .fillMaxSize()
                .haze(hazeState),
            state = listState,
            contentPadding = listPadding,
        ) {
            // Кнопка «загрузить старые».
            if (headerOffset == 1) {
                // A String key cannot collide with the message items, whose keys are their ids.
                item(key = "older") {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        if (vm.hasMoreOlder) {
                            // Disabled while a load is in flight, so repeated taps do not start
                            // overlapping requests.
                            Button(
                                onClick = { vm.loadOlder() },
                                enabled = !vm.loadingOlder,
                            ) {
                                Text(
                                    if (vm.loadingOlder) "Загрузка..." else "↑ Старіші повідомлення",
                                    fontSize = 13.sp,
                                )
                            }
                        }
                    }
                }
            }

            // Keyed by message id, so items keep their identity when older messages are prepended.
            // LazyColumn throws if two messages share an id. Per-message callbacks are built from
            // vm and the message.
            itemsIndexed(vm.messages, key = { _, m -> m.id }) { _, m ->
                MessageItem(
                    m = m,
                    user = vm.me,
                    canDelete = vm.canDelete(m),
                    onReply = SetReplyAction(vm, m),
                    onDelete = DeleteMessageAction(vm, m),
                    onReact = ReactToMessageAction(vm, m),
                    onImageClick = { viewImage = it },
                    onUserClick = OpenProfileAction(onUserClick, m),
                )
            }
        }

        // Кнопка «вниз»/«к непрочитанным» — появляется, когда не у самого низа.
        // Якорится к НИЖНЕМУ краю, над нижней панелью.
        if (!atBottom && vm.messages.isNotEmpty()) {
            // The bottom padding follows bottomH, so the button stays 14dp above the panel even
            // when the reply bar or suggestions make it taller.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .zIndex(1f)
                    .padding(end = 14.dp)
                    .padding(bottom = bottomH + 14.dp)
            ) {
                SmallFloatingActionButton(
                    onClick = {
                        scope.launch {
                            // Скроллим к последнему элементу вообще (а не только сообщению),
                            // чтобы с шапкой не промахнуться на 1.
                            listState.animateScrollToItem(lastIndex)
                        }
                    },
                    containerColor = tfPanel,
                    contentColor = tfGold,
                ) {
                    Icon(Icons.Outlined.ArrowDownward, contentDescription = "К новым сообщениям",
                        modifier = Modifier.size(18.dp))
                }
                // Бейдж с числом непрочитанных.
                if (unreadCount > 0) {
                    // Offset by 4dp up and to the right so the badge overlaps the button's corner.
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .offset(4.dp, (-4).dp)
                            .size(20.dp)
                            .clip(CircleShape)
                            .background(tfGold),
                        contentAlignment = Alignment.Center
                    ) {
                        // Capped text: 150 unread shows "99+", 7 shows "7".
                        Text(if (unreadCount > 99) "99+" else "$unreadCount",
                            color = tfBgDark, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // Its measured height drives the list's bottom padding and the positions of the scroll
        // button and snackbar, so anything shown here pushes them up.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .zIndex(2f)
                .onSizeChanged { bottomH = with(density) { it.height.toDp() } }
        ) {
            // Плашка ответа (над вводом)
            vm.replyTo?.let { r ->
                Row(
                    Modifier.fillMaxWidth().background(tfPanel).padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A 3x28dp gold bar marking the quoted message.
                    Box(Modifier.width(3.dp).size(width = 3.dp, height = 28.dp).background(tfGold))
                    Spacer(Modifier.width(8.dp))
                    // Превью ответа: у медиа — миниатюра, тот же thumb, что и у самого сообщения.
                    val replyThumb = messageThumbUrl(r)
                    // When there is no thumbnail, the text column starts right after the bar.
                    if (replyThumb != null) {
                        AsyncImage(
                            model = replyThumb, contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.size(30.dp).clip(RoundedCornerShape(5.dp))
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Column(Modifier.weight(1f)) {
                        // Names the author being replied to; the next line shows a one-line
                        // preview of the message.
                        Text("Відповідь ${r.username}", color = tfGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(messagePreview(r), color = tfMuted, fontSize = 12.sp, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                    // Clearing the reply removes this bar, and bottomH shrinks with it.
                    IconButton(onClick = { vm.setReply(null) }, modifier = Modifier.size(28.dp)) { Text("✕") }
                }
            }

            // Подсказка @упоминаний — лента участников видна сразу, как набрал «@».
            vm.mentionQuery()?.takeIf { !muted }?.let { q ->
                val myName = vm.me?.username
                // Online users come first, then message authors from newest to oldest. Blank
                // names, the user's own name and "ZADROT" are dropped, distinct keeps the first
                // occurrence, and the query match ignores case. Example: query "an", online [Anna,
                // Bob], newest authors [Dan, Anna] gives [Anna, Dan]. Suggestions are skipped
                // entirely while muted.
                val sugg = (vm.onlineUsers.map { it.username } + vm.messages.asReversed().map { it.username })
                    .filter { it.isNotBlank() && it != myName && it != "ZADROT" }
                    .distinct()
                    .filter { q.isEmpty() || it.contains(q, ignoreCase = true) }
                    .take(8)
                // Scrolls sideways, so up to 8 chips fit on one row.
                if (sugg.isNotEmpty()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(tfBgDark)
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Tapping a chip hands the chosen name to applyMention.
                        for (nick in sugg) {
                            Text(
                                "@" + nick, color = tfGold, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(tfPanel)
                                    .clickable { vm.applyMention(nick) }
                                    .padding(horizontal = 10.dp, vertical = 5.dp)
                            )
                        }
                    }
                }
            }

            // Панель форматирования — по выделенному тексту.
            SelectionFormatBar(
                hasSelection = vm.input.selection.min != vm.input.selection.max,
                focused = !muted,
                selectedText = { vm.selectedText() },
                onFormat = { vm.applyFormat(it) },
                onLink = { vm.applyLink(it) },
                onInsert = { vm.insertText(it) },
            )

            SuppressSelectionToolbar {
                // The blur state is passed down so the input bar blurs like the header. The mic
                // toggle receives recordingState so it can flip the flag itself, while cancel
                // stops the recorder and clears the flag here.
                InputBar(
                    model = vm,
                    muted = muted,
                    recording = recording,
                    state = hazeState,
                    style = hazeStyle,
                    onPickImage = { pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    onMic = { toggleMic(recorder, vm, context, permLauncher, recordingState) },
                    onCancelRecording = { recorder.cancel(); recording = false },
                )
            }
        }

        // Padded by bottomH so the snackbar appears above the input panel; zIndex 3 puts it over
        // everything else.
        SnackbarHost(
            hostState = snackbarHost,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .zIndex(3f)
                .padding(bottom = bottomH),
        )
    }

    // Просмотр фото на весь экран
    viewImage?.let { url ->
        ImageViewerDialog(url = url, onDismiss = { viewImage = null })
    }

    // Окно «Сейчас на сайте».
    if (onlineOpen) {
        // Tapping a user closes the sheet first, then forwards the name to onUserClick.
        OnlineUsersSheet(
            users = vm.onlineUsers,
            onDismiss = { onlineOpen = false },
            onUserClick = { name ->
                onlineOpen = false
                onUserClick(name)
            },
        )
    }

    // Окно «О программе»
    if (about) AboutDialog(model = vm, onDismiss = { about = false })
}

/**
 * The label is chosen by count: empty gives "", one name or two names are shown in full, and three
 * or more show only the count. Example: ["a", "b", "c"] gives a label that starts with "3 ".
 */
private fun typingLabel(names: List<String>): String = when {
    names.isEmpty() -> ""
    names.size == 1 -> "${names[0]} \u043f\u0438\u0448\u0435\u2026"
    names.size == 2 -> "${names[0]} \u0456 ${names[1]} \u043f\u0438\u0448\u0443\u0442\u044c\u2026"
    else -> "${names.size} \u043b\u044e\u0434\u0435\u0439 \u043f\u0438\u0448\u0443\u0442\u044c\u2026"
}

@Composable
private fun TypingRow(names: List<String>) {
    // Draws nothing for an empty list; otherwise it picks the label the same way typingLabel does.
    if (names.isEmpty()) return
    val label = when {
        names.size == 1 -> "${names[0]} \u043f\u0438\u0448\u0435\u2026"
        names.size == 2 -> "${names[0]} \u0456 ${names[1]} \u043f\u0438\u0448\u0443\u0442\u044c\u2026"
        else -> "${names.size} \u043b\u044e\u0434\u0435\u0439 \u043f\u0438\u0448\u0443\u0442\u044c\u2026"
    }
    // A muted-colour line, indented to sit under the messages.
    Text(label, color = tfMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 2.dp))
}

/**
 * Shows one of two layouts. While recording there is a cancel button, a red indicator with a hint,
 * and a stop button. Otherwise there is the text field, an image picker, and either a mic or a
 * send button depending on whether the text is blank. Enabled states follow muted and
 * model.sending.
 */
@Composable
private fun InputBar(
    model: ChatViewModel,
    muted: Boolean,
    recording: Boolean,
    state: HazeState,
    style: HazeStyle,
    onPickImage: () -> Unit,
    onMic: () -> Unit,
    onCancelRecording: () -> Unit,
) {
    // The shape is passed both to hazeChild and to the surface, so the blur is clipped to the same
    // 26dp rounded outline.
    GlassSurface(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .hazeChild(state, shape = RoundedCornerShape(26.dp), style = style),
        RoundedCornerShape(26.dp),
        alpha = 0.30f,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text field is not shown while recording, so typed text cannot be sent until
            // recording ends.
            if (recording) {
                IconButton(onClick = onCancelRecording) { cancelIcon() }
                Row(
                    Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(10.dp).clip(CircleShape).background(tfRed),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Запис… натисни ⏹ щоб надіслати",
                        color = tfText,
                        fontSize = 13.sp,
                    )
                }
                // The stop button calls onMic, the same toggle that started recording; the hint
                // text says this stops and sends.
                IconButton(onClick = onMic) { stopIcon() }
            } else {
                // The field is bound to model.input as a value with selection, so the selection
                // range stays available to the formatting bar. It grows to 4 lines and then
                // scrolls.
                TextField(
                    value = model.input,
                    onValueChange = model::onInputChange,
                    modifier = Modifier.weight(1f),
                    enabled = !muted,
                    placeholder = { Text(if (muted) "Мовчанка" else "Повідомлення…") },
                    trailingIcon = { inputTrailingIcon(model, muted) },
                    maxLines = 4,
                    shape = RoundedCornerShape(10.dp),
                    colors = TextFieldDefaults.colors(
                        focusedTextColor = tfText,
                        unfocusedTextColor = tfText,
                        cursorColor = tfGold,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent,
                    ),
                )
                // Disabled while a send is in flight or while muted.
                IconButton(
                    onClick = onPickImage,
                    enabled = !muted && !model.sending,
                ) { attachIcon(muted) }
                // Text entered → send, empty → mic
                if (model.input.text.isBlank()) {
                    // Text that is only whitespace counts as blank, so the mic is still shown.
                    IconButton(onClick = onMic, enabled = !muted) { micIcon(muted) }
                } else {
                    // Read only in this branch, where the send button is composed.
                    val haptic = LocalHapticFeedback.current
                    // A haptic tick is played before send() is called, and the button stays
                    // disabled while model.sending is true.
                    IconButton(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            model.send()
                        },
                        enabled = !model.sending && !muted,
                    ) { sendIcon(model) }
                }
            }
        }
    }
}

// Icons of the input bar's buttons.
@Composable
private fun cancelIcon() {
    // Grey, so cancelling stands apart from the red stop button.
    Icon(Icons.Filled.Close, contentDescription = "Скасувати запис", tint = tfMuted)
}

@Composable
private fun stopIcon() {
    // Red, matching the recording indicator dot.
    Icon(Icons.Filled.Stop, contentDescription = "Зупинити і надіслати", tint = tfRed)
}

@Composable
private fun attachIcon(muted: Boolean) {
    // Grey while muted, gold otherwise.
    Icon(Icons.Outlined.AddPhotoAlternate, contentDescription = "Надіслати зображення",
        tint = if (muted) tfMuted else tfGold)
}

@Composable
private fun micIcon(muted: Boolean) {
    // Grey while muted, gold otherwise, like the attach icon.
    Icon(Icons.Filled.Mic, contentDescription = "Записати голосове", tint = if (muted) tfMuted else tfGold)
}

@Composable
private fun sendIcon(model: ChatViewModel) {
    // Dimmed while a send is in flight, when the button is disabled.
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Надіслати",
        tint = if (model.sending) tfMuted else tfGold)
}

// The field's trailing slot holds the sticker picker.
@Composable
private fun inputTrailingIcon(model: ChatViewModel, muted: Boolean) {
    // The sticker button is enabled only when not muted and not sending. It gets a loader
    // callback, and each chosen sticker id goes to sendSticker.
    StickerButton(
        model.stickers,
        !muted && !model.sending,
        { model.loadStickers() },
    ) { id -> model.sendSticker(id) }
}
