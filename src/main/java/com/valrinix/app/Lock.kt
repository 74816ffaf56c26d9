/*
 * Renders a full-screen PIN pad that builds the typed digits in local Compose state and hands them
 * to AppLock for checking and unlocking. Digit keys go through press, which can unlock on its own
 * once the PIN matches. The check key goes through submit, which first applies AppLock's wait
 * period. The error text shares state with a timed effect that clears it. When biometrics are
 * enabled and available, the prompt is requested once on entry and can be asked again from a text
 * button.
 */
package com.valrinix.app

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Lock screen — covers the whole app until the correct PIN (or biometric) is
 * given. Shows a 4-6 digit keypad and a biometric shortcut when available.
 *
 *  • the app unlocks as soon as a correct PIN of 4 or more digits is typed,
 *  • the biometric prompt is shown right away when biometric unlock is enabled,
 *  • the numeric pad is always laid out LTR, so digit positions don't flip
 *    under an RTL layout.
 */
@Composable
fun LockScreen() {
    // The context serves two purposes: it is passed to the biometric availability check, and it is
    // cast to Activity for the prompt. If it is not an Activity, the prompt request is silently
    // skipped.
    val ctx = LocalContext.current
    // The typed digits persist across recompositions through remember, but are lost when the
    // screen leaves composition.
    var pin by remember { mutableStateOf("") }
    var err by remember { mutableStateOf<String?>(null) }
    // This is recomputed on every recomposition, and needs both the enabled flag and device
    // availability to be true.
    val biometric = AppLock.useBiometric && AppLock.biometricAvailable(ctx)

    // Keyed on Unit, so the prompt is requested once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        if (biometric) (ctx as? Activity)?.let { AppLock.askBiometric(it) }
    }
    // Clear any error after a short delay.
    LaunchedEffect(err) { if (err != null) { delay(2500); err = null } }

    // The wait check comes first, so during a wait period tryUnlock is never called and the entry
    // is discarded. The seconds shown are wait / 1000 + 1, e.g. 2500 ms shows 3 and 999 ms shows
    // 1.
    fun submit() {
        val wait = AppLock.waitMs()
        if (wait > 0) {
            err = "چند لحظه صبر کنید (${wait / 1000 + 1} ثانیه)"; pin = ""; return
        }
        // The PIN is cleared whether or not unlocking succeeded, so each submit starts a fresh
        // entry.
        if (!AppLock.tryUnlock(pin)) err = "رمز اشتباه است"
        pin = ""
    }
    // Append a digit (at most 6); unlock right away once the PIN is correct.
    fun press(d: String) {
        // This cap of six also bounds the dot row to at most six dots.
        if (pin.length >= 6) return
        pin += d
        // The entry only unlocks automatically once check passes; a wrong entry of four or five
        // digits keeps growing until six digits or submit. The result of tryUnlock is not used
        // here.
        if (pin.length >= 4 && AppLock.check(pin)) { AppLock.tryUnlock(pin); pin = "" }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text("🔒", fontSize = 42.sp)
            Spacer(Modifier.height(8.dp))
            Text("سپن قفل است", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("رمز قفل برنامه را وارد کنید",
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            Spacer(Modifier.height(18.dp))
            // small dots showing how many digits were entered
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top) {
                // There are always at least four dots, plus one per extra digit. For example, "12"
                // gives 4 dots with 2 filled, and "12345" gives 5 dots all filled.
                val n = maxOf(4, pin.length)
                for (i in 0 until n) {
                    val filled = i < pin.length
                    Box(
                        Modifier.size(14.dp).clip(CircleShape)
                            .background(
                                if (filled) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f)
                            )
                    )
                }
            }
            // A single space is shown when there is no error, so the text line keeps its height
            // and the pad does not shift when an error appears.
            Text(err ?: " ",
                modifier = Modifier.padding(top = 10.dp),
                color = MaterialTheme.colorScheme.error, fontSize = 13.sp)

            Spacer(Modifier.height(12.dp))
            // Keep the numeric pad LTR so digit order doesn't flip under RTL.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                // One modifier is shared by all twelve keys, making each a 72 dp square.
                val mod = Modifier.size(72.dp)
                Column(verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        Button(onClick = { press("1") }, modifier = mod) { Text("1") }
                        Button(onClick = { press("2") }, modifier = mod) { Text("2") }
                        Button(onClick = { press("3") }, modifier = mod) { Text("3") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        Button(onClick = { press("4") }, modifier = mod) { Text("4") }
                        Button(onClick = { press("5") }, modifier = mod) { Text("5") }
                        Button(onClick = { press("6") }, modifier = mod) { Text("6") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        Button(onClick = { press("7") }, modifier = mod) { Text("7") }
                        Button(onClick = { press("8") }, modifier = mod) { Text("8") }
                        Button(onClick = { press("9") }, modifier = mod) { Text("9") }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        // delete the last digit
                        Button(onClick = { pin = pin.dropLast(1) }, modifier = mod) { Text("⌫") }
                        Button(onClick = { press("0") }, modifier = mod) { Text("0") }
                        // The check key is the only path that applies the wait period and shows
                        // the wrong-PIN error.
                        Button(onClick = { submit() }, modifier = mod) {
                            Icon(Icons.Default.Check, null)
                        }
                    }
                }
            }

            // This repeats the same request as the entry effect, so the user can retry after
            // dismissing the prompt.
            if (biometric) {
                TextButton(onClick = { (ctx as? Activity)?.let { AppLock.askBiometric(it) } }) {
                    Text("استفاده از اثر انگشت / بیومتریک ↺")
                }
            }
        }
    }
}
