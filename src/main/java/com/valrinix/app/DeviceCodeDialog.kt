/*
 * Dialog that fetches a device sign-in code once when shown, then displays the code with the
 * account's phone number and its lifetime in minutes, or the error text.
 */
package com.valrinix.app

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** A code that signs a new device in to this account, with the account's phone number. */
@Composable
fun DeviceCodeDialog(onClose: () -> Unit) {
    // With no keys, produceState calls Engine.deviceCode once per entry into composition; null
    // means loading, then first holds the server JSON and second the error text.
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
                    // expires_in is in seconds and integer-divided into minutes, e.g. 600 gives 10
                    // and 90 gives 1.
                    Text("روی دستگاه تازه شمارهٔ ${r.first!!.getString("phone")} را بزنید، «کد را دارم» را بزنید و این کد را وارد کنید. تا ${r.first!!.getInt("expires_in") / 60} دقیقه معتبر است.")
                }
                else -> Text(r.second ?: "")
            }
        }
    )
}
