/*
 * Draws the sign-in and key screens as Compose forms whose buttons pass a suspend Engine call to a
 * local run helper. Each such call returns an error text or null. run sets busy, clears the old
 * error, launches the call on the remembered scope and stores the result in err, which is shown at
 * the bottom in the theme's error color. SignInScreen first reads the server's auth config, which
 * may hide the username tab. Its phone branch goes from asking for an SMS, to entering a code, to
 * a sign-up form when codeLogin answers SIGNUP, and KeyStepScreen picks its form from the KeyStep
 * it is given.
 */
package com.valrinix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Sign-in: username and password, or phone and code (SMS or from another device), then sign-up. */
@Composable
fun SignInScreen() {
    val scope = rememberCoroutineScope()
    // Starts true so both tabs show until the config arrives; a config with password_login false
    // hides the tab row and forces the phone tab.
    var passwordLogin by remember { mutableStateOf(true) }
    var tab by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // without the server's config both ways stay offered
        Engine.authConfig()?.let { passwordLogin = it.optBoolean("password_login", true); if (!passwordLogin) tab = 1 }
    }
    // The block's return value decides everything: null clears the error and any string is shown
    // as the error, while busy keeps the guarded buttons disabled until the block ends.
    fun run(block: suspend () -> String?) { busy = true; err = null; scope.launch { err = block(); busy = false } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("ورود به سپن", fontSize = 22.sp)
        // With the row hidden, nothing can move the user off the phone tab that the config forced.
        if (passwordLogin) TabRow(selectedTabIndex = tab) {
            Tab(tab == 0, { tab = 0; err = null }, text = { Text("نام کاربری") })
            Tab(tab == 1, { tab = 1; err = null }, text = { Text("شمارهٔ موبایل") })
        }
        // State remembered inside a branch is dropped when that branch leaves composition, so
        // switching tabs clears the typed username, password, phone and code.
        if (tab == 0) {
            var user by remember { mutableStateOf("") }
            var pass by remember { mutableStateOf("") }
            OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("نام کاربری") }, singleLine = true)
            OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text("رمز") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation())
            // The username needs a non-blank character, but the password only has to be non-empty,
            // so a password made of spaces passes.
            Button({ run { Engine.login(user, pass) } }, Modifier.fillMaxWidth(), enabled = !busy && user.isNotBlank() && pass.isNotEmpty()) { Text("ورود") }
        } else {
            var phone by remember { mutableStateOf("") }
            var code by remember { mutableStateOf("") }
            var codeAsked by remember { mutableStateOf(false) }
            // Seconds to wait before another SMS may be requested, taken from the server's answer
            // to requestSms.
            var wait by remember { mutableIntStateOf(0) }
            var signup by remember { mutableStateOf(false) }
            // Keyed on wait, the effect restarts on every change: each run sleeps one second and
            // decrements, which starts the next run, so 60 counts down to 0 in about a minute and
            // then stops.
            LaunchedEffect(wait) { if (wait > 0) { delay(1000); wait-- } }
            if (!signup) {
                OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("شمارهٔ موبایل") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // This button stays disabled while wait is above zero, and its label shows the
                    // seconds left.
                    OutlinedButton({
                        busy = true; err = null
                        scope.launch {
                            // requestSms returns an error or null and a wait in seconds; the wait
                            // is applied even on error, so a rate-limit answer still starts the
                            // countdown, while the code field opens only on success.
                            val (e, w) = Engine.requestSms(phone)
                            err = e; wait = w; busy = false
                            if (e == null) codeAsked = true
                        }
                    }, enabled = !busy && wait == 0 && phone.isNotBlank()) { Text(if (wait > 0) "دریافت کد ($wait)" else "دریافت کد") }
                    // Opens the code field without requesting an SMS, for a code the user already
                    // has.
                    TextButton({ codeAsked = true; err = null }) { Text("کد را دارم") }
                }
                if (codeAsked) {
                    OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(), label = { Text("کد") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    Button({
                        // SIGNUP is a marker, not an error: it flips the form to sign-up and
                        // becomes null so no error shows; any other result passes through as the
                        // error.
                        run { Engine.codeLogin(phone, code).let { if (it == SIGNUP) { signup = true; null } else it } }
                    }, Modifier.fillMaxWidth(), enabled = !busy && code.isNotBlank() && phone.isNotBlank()) { Text("ورود") }
                }
            } else {
                // These exist only in the sign-up branch, so leaving it and coming back starts
                // them empty.
                var username by remember { mutableStateOf("") }
                var name by remember { mutableStateOf("") }
                Text("این شماره حساب ندارد؛ حساب تازه بسازید.")
                OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("نام کاربری") }, singleLine = true)
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("نام نمایشی") }, singleLine = true)
                // Only the new username and display name are passed; the phone's proof stays in
                // Engine, which AuthErrorsTest shows as signupTicket.
                Button({ run { Engine.signup(username, name) } }, Modifier.fillMaxWidth(),
                    enabled = !busy && username.isNotBlank() && name.isNotBlank()) { Text("ساخت حساب") }
                // Phone and code keep their typed values, since they are remembered outside this
                // branch.
                TextButton({ signup = false; err = null }) { Text("بازگشت") }
            }
        }
        // One error line serves every branch, and the tab and back buttons clear it.
        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** The identity-key step after sign-in: restore the key or make a new one, then set a key password. */
@Composable
fun KeyStepScreen(step: KeyStep) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Declared above the branch, so the key and account passwords keep their values if the step
    // changes.
    var keyPass by remember { mutableStateOf("") }
    var accountPass by remember { mutableStateOf("") }
    fun run(block: suspend () -> String?) { busy = true; err = null; scope.launch { err = block(); busy = false } }

    // A local composable that closes over accountPass, so both steps share one account-password
    // field and its SMS button.
    @Composable fun accountField() {
        OutlinedTextField(accountPass, { accountPass = it }, Modifier.fillMaxWidth(), label = { Text("رمز حساب (یا کد پیامک)") },
            singleLine = true, visualTransformation = PasswordVisualTransformation())
        // A null from reauthSms means the SMS went out; the confirmation goes into err and so
        // appears in the error color.
        TextButton({ run { Engine.reauthSms() ?: "کد پیامک فرستاده شد" } }, enabled = !busy) { Text("فرستادن کد پیامکی") }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // CHOOSE means this account has no key on the device; any other step asks for a key
        // password for the server backup.
        if (step == KeyStep.CHOOSE) {
            var restore by remember { mutableStateOf("") }
            Text("کلید رمزنگاری حساب", fontSize = 22.sp)
            Text("کلید این حساب روی این دستگاه نیست. آن را از پشتیبان سرور بازیابی کنید یا کلید تازه بسازید.")
            OutlinedTextField(restore, { restore = it }, Modifier.fillMaxWidth(), label = { Text("رمز کلید") },
                singleLine = true, visualTransformation = PasswordVisualTransformation())
            // Uses its own restore password, kept apart from keyPass, which is used for a new key.
            Button({ run { Engine.restoreKey(restore) } }, Modifier.fillMaxWidth(), enabled = !busy && restore.isNotEmpty()) { Text("بازیابی کلید") }
            Text("کلید تازه: پیام‌های قبلی روی این دستگاه باز نمی‌شوند.", Modifier.padding(top = 16.dp))
            OutlinedTextField(keyPass, { keyPass = it }, Modifier.fillMaxWidth(), label = { Text("رمز کلید تازه") },
                singleLine = true, visualTransformation = PasswordVisualTransformation())
            accountField()
            // Enabled even with an empty account password; newKey receives it exactly as typed.
            OutlinedButton({ run { Engine.newKey(keyPass, accountPass) } }, Modifier.fillMaxWidth(), enabled = !busy && keyPass.isNotEmpty()) { Text("ساخت کلید تازه") }
        } else {
            Text("رمز کلید", fontSize = 22.sp)
            Text("برای پشتیبان کلید روی سرور یک رمز کلید بگذارید؛ با آن روی دستگاه تازه کلید را بازیابی می‌کنید.")
            OutlinedTextField(keyPass, { keyPass = it }, Modifier.fillMaxWidth(), label = { Text("رمز کلید") },
                singleLine = true, visualTransformation = PasswordVisualTransformation())
            accountField()
            // Here too, only keyPass has to be non-empty.
            Button({ run { Engine.setKeyPassword(keyPass, accountPass) } }, Modifier.fillMaxWidth(), enabled = !busy && keyPass.isNotEmpty()) { Text("ذخیره") }
            // Skipping writes null straight into Engine.keyStep, with no server call and no busy
            // check.
            TextButton({ Engine.keyStep.value = null }) { Text("بعداً") }
        }
        err?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
