package com.valrinix.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** The main screen once signed in. */
@Composable
fun MainScreen() {
    var deviceCode by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("گفتگوها", Modifier.weight(1f).padding(horizontal = 8.dp), fontSize = 20.sp)
            TextButton({ deviceCode = true }) { Text("ورود دستگاه تازه") }
            TextButton({ Engine.logout() }) { Text("خروج") }
        }
    }
    if (deviceCode) DeviceCodeDialog { deviceCode = false }
}

/** A code that signs a new device in to this account, with the account's phone number. */
@Composable
fun DeviceCodeDialog(onClose: () -> Unit) {
    val res by produceState<Pair<JSONObject?, String?>?>(null) { value = Engine.deviceCode() }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("بستن") } },
        title = { Text("ورود دستگاه تازه") },
        text = {
            val r = res
            when {
                r == null -> Text("در حال دریافت…")
                r.first != null -> Column {
                    Text(r.first!!.getString("code"), fontSize = 28.sp)
                    Text("روی دستگاه تازه شمارهٔ ${r.first!!.getString("phone")} را بزنید، «کد را دارم» را بزنید و این کد را وارد کنید. تا ${r.first!!.getInt("expires_in") / 60} دقیقه معتبر است.")
                }
                else -> Text(r.second ?: "")
            }
        }
    )
}
