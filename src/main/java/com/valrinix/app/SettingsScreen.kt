package com.valrinix.app

import androidx.activity.compose.BackHandler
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
        Section("ذخیره‌سازی") { StorageSection() }
    }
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
