/*
 * Signs in with the entered credentials and reports each step through shared Compose state: a
 * progress message first, then the result or the error text.
 */
package ru.landator.tv

import androidx.compose.runtime.MutableState

internal suspend fun performSignIn(
    status: MutableState<String>,
    account: AccountRepository,
    email: MutableState<String>,
    password: MutableState<String>,
    signedIn: MutableState<Boolean>,
    loginOpen: MutableState<Boolean>,
) {
    status.value = "Выполняется вход…"
    // Sign-in counts as successful only when a session exists afterwards.
    val result = runCatching {
        // The email is trimmed of surrounding spaces, but the password is passed unchanged.
        account.signIn(email.value.trim(), password.value)
        account.currentSession() != null
    }
    result.onSuccess {
        signedIn.value = it
        // The login form closes whenever no exception occurred, even if no session was confirmed.
        loginOpen.value = false
        status.value = if (it) "Вход выполнен" else "Не удалось подтвердить вход"
    }.onFailure {
        status.value = it.message ?: "Не удалось войти"
    }
}
