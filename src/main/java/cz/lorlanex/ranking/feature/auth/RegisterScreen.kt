/*
 * A registration form with a name, e-mail, password and two consent rows. register() checks the
 * form first, then sends a single request on the main dispatcher. On success it stores the granted
 * session exactly as login does and calls onRegistered. isLoading disables the button while the
 * request runs. Failures become a message through authErrorText.
 */
package cz.lorlanex.ranking.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cz.lorlanex.ranking.core.datastore.SessionStore
import cz.lorlanex.ranking.core.network.ApiClient
import cz.lorlanex.ranking.data.api.AuthApi
import cz.lorlanex.ranking.data.dto.RegisterRequestDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun RegisterScreen(onRegistered: () -> Unit, onBackToLogin: () -> Unit) {
    val context = LocalContext.current
    // Both are keyed on context, so the store and the API client are built once per context.
    val sessionStore = remember(context) { SessionStore(context) }
    val api = remember(context) { ApiClient.create(context).create(AuthApi::class.java) }
    val scope = rememberCoroutineScope()
    // The typed values and consents are saveable, so they survive configuration changes.
    var name by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var privacyAccepted by rememberSaveable { mutableStateOf(false) }
    var termsAccepted by rememberSaveable { mutableStateOf(false) }
    // The loading flag and the error are not saveable and reset when the screen is recreated.
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    fun register() {
        // Both checks run before any request, so an incomplete form sends nothing.
        errorMessage = when {
            // The when picks the first failing rule. A blank name together with no consents shows
            // only the fill-in message.
            name.isBlank() || email.isBlank() || password.isBlank() -> "Vyplň jméno, e-mail i heslo."
            // Each consent is needed. Accepting only the privacy policy still blocks registration.
            !privacyAccepted || !termsAccepted -> "Bez obou souhlasů se nelze registrovat."
            else -> null
        }
        // A valid form has just set errorMessage to null, so an old error disappears before the
        // request starts.
        if (errorMessage != null) return
        isLoading = true
        // Main, so onRegistered navigates on the main thread after the network call.
        scope.launch(Dispatchers.Main) {
            try {
                // The name and e-mail are trimmed but the password is sent as typed. Both consent
                // flags are sent, and they can only be true here.
                val response = api.register(
                    RegisterRequestDto(name.trim(), email.trim(), password, deviceLabel(), privacyAccepted, termsAccepted)
                )
                // A new account is signed in at once, exactly as after login.
                sessionStore.saveGrantedSession(response.access_token, response.expires_at, response.user.display_name)
                // This is reached only after the session was stored. If storing throws, the catch
                // shows an error and there is no navigation.
                onRegistered()
            } catch (e: Exception) {
                // HTTP errors show the server's message. Other exceptions show their own message,
                // or this fallback when they have none.
                errorMessage = authErrorText(e, "Registrace se nepodařila.")
            } finally {
                // This runs after both success and failure, so a failed attempt can be retried.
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
        Text("Registrace", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Jméno") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("E-mail") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            value = password, onValueChange = { password = it }, label = { Text("Heslo") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
        )
        // Each row writes only its own consent flag.
        ConsentRow("Souhlasím se zásadami ochrany osobních údajů", privacyAccepted) { privacyAccepted = it }
        ConsentRow("Souhlasím s podmínkami používání", termsAccepted) { termsAccepted = it }
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Disabled while a request runs, so repeated taps send only one registration.
        Button(onClick = ::register, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
            Text("Zaregistrovat se")
        }
        if (isLoading) CircularProgressIndicator()
        TextButton(onClick = onBackToLogin) { Text("Zpět na přihlášení") }
    }
}

// The whole row toggles the consent, not just the box.
@Composable
private fun ConsentRow(text: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Role.Checkbox gives the row checkbox semantics for accessibility services.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange leaves the box display-only, so the row's toggleable handles
        // every click once.
        Checkbox(checked = checked, onCheckedChange = null)
        Text(text)
    }
}
