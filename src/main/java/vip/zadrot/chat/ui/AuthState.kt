package vip.zadrot.chat.ui

/** Where the session stands: MainActivity shows a checking state, the chat or the sign-in screen. */
enum class AuthState { CHECKING, LOGGED_IN, LOGGED_OUT }
