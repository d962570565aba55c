/*
 * Shows a stateless Compose login dialog for a TV app. The caller owns the email, password and
 * status text and passes them in. Every edit and button press goes back out through a callback, so
 * nothing on screen changes until the caller supplies new values. The sign-out button appears only
 * when the caller asks for it.
 */
package ru.landator.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text

@Composable
fun TvLoginDialog(
    email: String,
    onEmailChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onPasswordChange: (String) -> Unit,
    onStartQrLogin: () -> Unit,
    onSignIn: () -> Unit,
    onSignOut: () -> Unit,
    password: String,
    showSignOut: Boolean,
    status: String,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Premium вход", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Войдите в существующий аккаунт URALSOUND FM. Названия треков доступны подписчикам Premium.", fontSize = 14.sp)
                // This field is controlled: typed text appears only if onEmailChange updates the
                // email passed back in. KeyboardType.Email is only a hint to the on-screen
                // keyboard.
                OutlinedTextField(
                    value = email,
                    onValueChange = onEmailChange,
                    label = { Text("Email или аккаунт") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                // PasswordVisualTransformation masks what is drawn only; the unmasked text still
                // reaches onPasswordChange.
                OutlinedTextField(
                    value = password,
                    onValueChange = onPasswordChange,
                    label = { Text("Пароль") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
                // The status string is rendered verbatim, so the caller decides what message, if
                // any, appears here.
                Text(status, color = TvColors.violet, fontSize = 12.sp)
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // This button only fires onStartQrLogin; the dialog stays open and unchanged
                // unless the caller changes its inputs.
                Button(onClick = onStartQrLogin) { Text("Мой телефон") }
                Button(onClick = onSignIn) { Text("Войти") }
            }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Sign-out is shown only when showSignOut is true, and it sits before Close in the
                // dismiss row.
                if (showSignOut) {
                    Button(onClick = onSignOut) { Text("Выйти") }
                }
                // Close calls the same onDismiss as a dismiss request from outside the dialog, so
                // both ways of leaving are handled in one place.
                Button(onClick = onDismiss) { Text("Закрыть") }
            }
        },
    )
}
