package com.valrinix.app

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Settings, section by section. */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text("→") }
            Text("تنظیمات", fontSize = 20.sp)
        }
        Section("نمایه") { ProfileSection() }
        Section("حریم خصوصی") { PrivacySection() }
        Section("ظاهر") { AppearanceSection() }
        Section("اعلان‌ها") { NotificationSection() }
        Section("ذخیره‌سازی") { StorageSection() }
        Section("قفل برنامه") { LockSection() }
        Section("حساب") { AccountSection() }
    }
}

@Composable
private fun Toggle(text: String, on: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth().toggleable(on, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f)); Switch(on, null)
    }

/** Name, bio and avatar. */
@Composable
private fun ProfileSection() {
    val scope = rememberCoroutineScope()
    val users by Engine.users.collectAsState()
    val meInfo = users.firstOrNull { it.username == Engine.me }
    val name = remember(meInfo?.displayName) { mutableStateOf(meInfo?.displayName ?: "") }
    val bio = remember(meInfo?.bio) { mutableStateOf(meInfo?.bio ?: "") }
    val msg = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { busy.value = true; scope.launch(block = SettingsScreenPickAvatarClosure(it, msg, busy)) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Avatar(Engine.avatarUrl(Engine.me, 128), name.value.ifEmpty { Engine.me }, 64.dp)
        TextButton({ pick.launch("image/*") }, enabled = !busy.value) { Text("تغییر عکس") }
        if ((meInfo?.avatarVersion ?: 0) > 0) TextButton({ scope.launch { msg.value = Engine.removeAvatar() ?: "عکس برداشته شد" } }) { Text("حذف عکس") }
    }
    Text("@${Engine.me}", fontSize = 13.sp)
    OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("نام نمایشی") }, singleLine = true)
    OutlinedTextField(bio.value, { if (it.length <= 70) bio.value = it }, Modifier.fillMaxWidth(), label = { Text("درباره") },
        supportingText = { SettingsScreenBioCounter(bio).invoke() })
    Button({ busy.value = true; scope.launch(block = SettingsScreenSaveProfileClosure(name, bio, msg, busy)) }, enabled = !busy.value) { Text("ذخیرهٔ نمایه") }
    if (msg.value.isNotEmpty()) Text(msg.value, fontSize = 13.sp)
}

/** Hide seen marks and last seen; be findable by phone number. */
@Composable
private fun PrivacySection() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val hideSeen by Engine.hideSeen.collectAsState()
    val hideLast by Engine.hideLastSeen.collectAsState()
    val findable by Engine.findable.collectAsState()
    fun privacy(seen: Boolean, last: Boolean) = scope.launch {
        Engine.setPrivacy(seen, last)?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
    }
    Toggle("پنهان کردن «دیده شد»", hideSeen) { privacy(it, hideLast) }
    Toggle("پنهان کردن آخرین بازدید", hideLast) { privacy(hideSeen, it) }
    Toggle("پیدا شدن با شمارهٔ موبایل", findable) { scope.launch(block = SettingsScreenFindableClosure(it, ctx)) }
}

@Composable
private fun AppearanceSection() {
    val theme by Prefs.theme.collectAsState()
    val size by Prefs.textSize.collectAsState()
    Row { listOf(Prefs.THEME_SYSTEM to "سیستم", Prefs.THEME_LIGHT to "روشن", Prefs.THEME_DARK to "تیره").forEach { (v, t) ->
        Row(Modifier.clickable { Prefs.setTheme(v) }, verticalAlignment = Alignment.CenterVertically) { RadioButton(theme == v, { Prefs.setTheme(v) }); Text(t) }
    } }
    Text("اندازهٔ متن")
    Row { Prefs.textSizes.forEach { v ->
        Row(Modifier.clickable { Prefs.setTextSize(v) }, verticalAlignment = Alignment.CenterVertically) { RadioButton(size == v, { Prefs.setTextSize(v) }); Text("$v") }
    } }
}

@Composable
private fun NotificationSection() {
    val tick by Prefs.notifTick.collectAsState()
    key(tick) {
        Toggle("پیام‌های خصوصی", Prefs.notifyPrivate) { Prefs.notifyPrivate = it }
        Toggle("پیام‌های گروه", Prefs.notifyGroups) { Prefs.notifyGroups = it }
        Toggle("صدا", Prefs.sound) { Prefs.sound = it }
        Toggle("لرزش", Prefs.vibrate) { Prefs.vibrate = it }
    }
}

/** A PIN for the app, how long in the background before it locks, biometric, off. */
@Composable
private fun LockSection() {
    val ctx = LocalContext.current
    var enabled by remember { mutableStateOf(AppLock.enabled) }
    var after by remember { mutableStateOf(AppLock.timeoutMs) }
    var bio by remember { mutableStateOf(AppLock.useBiometric) }
    if (!enabled) {
        var pin by remember { mutableStateOf("") }
        OutlinedTextField(pin, { if (it.length <= 6 && it.all(Char::isDigit)) pin = it }, Modifier.fillMaxWidth(), label = { Text("رمز قفل (۴ تا ۶ رقم)") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
        Button({ AppLock.setPin(pin); enabled = true }, enabled = pin.length >= 4) { Text("روشن کردن قفل") }
    } else {
        Text("قفل پس از")
        Row { listOf(0L to "فوری", 60_000L to "۱ دقیقه", 300_000L to "۵ دقیقه", 1_800_000L to "۳۰ دقیقه").forEach { (v, t) ->
            Row(Modifier.clickable { AppLock.timeoutMs = v; after = v }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(after == v, { AppLock.timeoutMs = v; after = v }); Text(t) }
        } }
        if (AppLock.biometricAvailable(ctx)) Toggle("باز کردن با اثر انگشت", bio) { AppLock.useBiometric = it; bio = it }
        OutlinedButton({ AppLock.disable(); enabled = false }) { Text("خاموش کردن قفل") }
    }
}

/** Sign a new device in, the key password, sign out. */
@Composable
private fun AccountSection() {
    var deviceCode by remember { mutableStateOf(false) }
    val backedUp by Engine.keyBackedUp.collectAsState()
    TextButton({ deviceCode = true }) { Text("ورود دستگاه تازه") }
    TextButton({ Engine.keyStep.value = KeyStep.SET_PASSWORD }) { Text(if (backedUp) "تغییر رمز کلید" else "گذاشتن رمز کلید (کلید پشتیبان ندارد)") }
    TextButton({ Engine.logout() }) { Text("خروج از حساب") }
    if (deviceCode) DeviceCodeDialog { deviceCode = false }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    HorizontalDivider()
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = MaterialTheme.colorScheme.primary, fontSize = 15.sp)
        content()
    }
}

/** Space the media take, clearing it, and when media download by themselves. */
@Composable
private fun StorageSection() {
    val scope = rememberCoroutineScope()
    val tick by Engine.tick.collectAsState()
    val notifTick by Prefs.notifTick.collectAsState()
    val sizes by produceState(listOf(0L, 0L, 0L), tick) {
        value = withContext(Dispatchers.IO) { listOf(Engine.mediaDir(), Engine.dlDir(), Engine.avatarDir()).map { Prefs.dirSize(it) } }
    }
    Text("رسانه‌ها: ${U.size(sizes[0])}   نیمه‌کاره: ${U.size(sizes[1])}   آواتارها: ${U.size(sizes[2])}")
    OutlinedButton({ scope.launch { Engine.clearMedia() } }) { Text("پاک کردن رسانه‌ها") }
    Text("دانلود خودکار رسانه")
    listOf(Prefs.AUTO_ALWAYS to "همیشه", Prefs.AUTO_WIFI to "فقط با وای‌فای", Prefs.AUTO_NEVER to "هرگز").forEach { (v, t) ->
        Row(Modifier.fillMaxWidth().clickable { Prefs.autoDownload = v }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(notifTick >= 0 && Prefs.autoDownload == v, { Prefs.autoDownload = v }); Text(t)
        }
    }
}
