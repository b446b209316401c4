package cz.lorlanex.ranking.feature.auth

import android.os.Build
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cz.lorlanex.ranking.core.datastore.SessionStore
import cz.lorlanex.ranking.core.network.ApiClient
import cz.lorlanex.ranking.data.api.AuthApi
import cz.lorlanex.ranking.data.dto.LoginRequestDto
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The device as the dashboard names it; trim drops the edge space when a build field is empty. */
internal fun deviceLabel(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

/**
 * Stores a session the server granted, after login or registration. An expires_at that is null or
 * not an offset date-time is stored as no expiry.
 */
internal suspend fun SessionStore.saveGrantedSession(accessToken: String, expiresAt: String?, displayName: String?) {
    val expiresAtMillis = expiresAt?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
    saveSession(accessToken, expiresAtMillis, displayName)
}

@Composable
fun LoginScreen(onLoggedIn: () -> Unit, onOpenRegister: () -> Unit, onOpenForgotPassword: () -> Unit) {
    val context = LocalContext.current
    val sessionStore = remember(context) { SessionStore(context) }
    val api = remember(context) { ApiClient.create(context).create(AuthApi::class.java) }
    val scope = rememberCoroutineScope()
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // A stored token skips the form unless its expiresAt has passed (null means no expiry); an
    // expired session shows the form, and signing in again replaces it. Navigation runs on the
    // main thread after the store read.
    LaunchedEffect(Unit) {
        val session = sessionStore.session.first()
        val expired = session.expiresAt?.let { it <= System.currentTimeMillis() } ?: false
        if (!session.accessToken.isNullOrBlank() && !expired) withContext(Dispatchers.Main) { onLoggedIn() }
    }

    fun login() {
        if (email.isBlank() || password.isBlank()) {
            errorMessage = "Vyplň e-mail i heslo."
            return
        }
        errorMessage = null
        isLoading = true
        // Main, so onLoggedIn navigates on the main thread after the network call.
        scope.launch(Dispatchers.Main) {
            try {
                val response = api.login(LoginRequestDto(email.trim(), password, deviceLabel()))
                sessionStore.saveGrantedSession(response.access_token, response.expires_at, response.user.display_name)
                onLoggedIn()
            } catch (e: Exception) {
                errorMessage = authErrorText(e, "Přihlášení se nepodařilo.")
            } finally {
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
        Text("Přihlášení", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("E-mail") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            value = password, onValueChange = { password = it }, label = { Text("Heslo") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Disabled while a request runs, so one tap sends one login.
        Button(onClick = ::login, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
            Text("Přihlásit se")
        }
        if (isLoading) CircularProgressIndicator()
        TextButton(onClick = onOpenRegister) { Text("Registrace") }
        TextButton(onClick = onOpenForgotPassword) { Text("Zapomenuté heslo") }
    }
}
