/*
 * A screen that sends a forgotten-password request for the typed e-mail and shows either the
 * server's answer lines or an error. The input is checked before any request. The request runs in
 * the composition's coroutine scope, and isLoading keeps the button disabled until it ends.
 * Failures go through authErrorText, so an HTTP error shows the server's own message.
 */
package cz.lorlanex.ranking.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cz.lorlanex.ranking.core.network.ApiClient
import cz.lorlanex.ranking.data.api.AuthApi
import cz.lorlanex.ranking.data.dto.ForgotPasswordRequestDto
import kotlinx.coroutines.launch

@Composable
fun ForgotPasswordScreen(onBackToLogin: () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so the Retrofit client and API are built once, not on each recomposition.
    val api = remember(context) { ApiClient.create(context).create(AuthApi::class.java) }
    val scope = rememberCoroutineScope()
    // Only the e-mail is saveable. The loading flag, the error and the answers start fresh when
    // the screen is recreated.
    var email by rememberSaveable { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The server's answer, one line per Text.
    var answerLines by remember { mutableStateOf<List<String>>(emptyList()) }

    fun send() {
        // Old answers are cleared on every tap, even when the check below stops the send.
        answerLines = emptyList()
        // isBlank treats a whitespace-only e-mail as empty, so it is never sent.
        if (email.isBlank()) {
            errorMessage = "Vyplň e-mail."
            return
        }
        errorMessage = null
        isLoading = true
        scope.launch {
            try {
                // The e-mail is trimmed before sending. With reset enabled, a message "OK" and a
                // TTL of 24, the lines are "OK" and "Odkaz platí 24 h.". A null message just drops
                // out.
                val response = api.forgotPassword(ForgotPasswordRequestDto(email.trim()))
                // The validity is shown only while reset works; a switched-off reset says so.
                answerLines = listOfNotNull(
                    response.message,
                    "Obnova hesla je teď vypnutá.".takeIf { !response.password_reset_enabled },
                    response.password_reset_ttl_hours?.takeIf { response.password_reset_enabled }?.let { "Odkaz platí $it h." },
                )
            } catch (e: Exception) {
                errorMessage = authErrorText(e, "Odkaz se nepodařilo odeslat.")
            } finally {
                // This runs after both success and failure, so the button always becomes usable
                // again.
                isLoading = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .imePadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Zapomenuté heslo", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("E-mail") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        answerLines.forEach { Text(it) }
        // Disabled while a request runs, so one tap sends one request.
        Button(onClick = ::send, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
            Text("Odeslat odkaz")
        }
        if (isLoading) CircularProgressIndicator()
        TextButton(onClick = onBackToLogin) { Text("Zpět na přihlášení") }
    }
}
