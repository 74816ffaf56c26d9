/*
 * Builds two Compose dialogs for managing contacts and a helper that reads phone numbers from the
 * device address book. AddContactDialog keeps its own state: typed text, a busy flag, a message,
 * lookup results and the users already requested. It sends a phone scan, a typed phone number or a
 * typed username to Engine calls on a composition-scoped coroutine, and the results come back
 * through that state and recompose the list. RequestsDialog observes Engine's incoming and
 * outgoing request lists and sends accept, reject or cancel actions, keeping only a message
 * locally. readContactNumbers runs on the IO dispatcher from the scan path and needs READ_CONTACTS
 * granted first.
 */
package com.valrinix.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Add a contact: scan your phone's contacts (tap 📥) OR request a registered P-Chat username.
 *  Friend-request model: a username add is a REQUEST the other side accepts; if they already
 *  requested you, it connects instantly (handled server-side). */
@Composable
fun AddContactDialog(onClose: () -> Unit) {
    // Coroutines launched here are tied to this composition, so pending lookups are cancelled if
    // the dialog leaves it.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The field text drives both isPhone and whether the confirm button is enabled.
    var written by remember { mutableStateOf("") }
    // Disables the confirm and scan buttons while a call is pending; each normal completion path
    // below sets it back to false, including the early return for an empty address book.
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    // Null until a lookup succeeds; while null the results section is not emitted at all.
    var found by remember { mutableStateOf<List<Engine.Found>?>(null) }
    // Usernames whose request succeeded while this dialog is open; their rows show a sent label
    // instead of a button.
    var reqSent by remember { mutableStateOf(setOf<String>()) }

    // Must only run once READ_CONTACTS is granted; both callers check or request it first.
    fun scanContacts() {
        busy = true; msg = null
        scope.launch {
            // The content query is blocking, so it runs on Dispatchers.IO; Engine.lookup is then
            // called back on the scope's own dispatcher.
            val nums = withContext(Dispatchers.IO) { readContactNumbers() }
            // Skips the lookup entirely when the phone has no numbers and reports that instead.
            if (nums.isEmpty()) { busy = false; msg = "شماره‌ای در مخاطبان گوشی پیدا نشد."; return@launch }
            val (list, err) = Engine.lookup(nums)
            busy = false
            // On error, found keeps its previous value, so earlier results stay on screen; on
            // success both a null and an empty list lead to the "none found" message.
            if (err != null) msg = err else {
                found = list
                if (list.isNullOrEmpty()) msg = "هیچ‌کدام از مخاطبان گوشی (یا کسی که پیدا شدن با شماره را روشن گذاشته) در سپن نیست."
            }
        }
    }

    // Sends a "request" action; a returned status of "connected" means the other user had already
    // requested us, which changes the message shown.
    fun addContactRequest(user: String) {
        busy = true; msg = null
        scope.launch {
            val (err, status) = Engine.contactAction("request", user)
            busy = false
            val ok = err == null
            // Only successful requests are recorded, so a failed row keeps its button and can be
            // retried.
            if (ok) reqSent = reqSent + user
            msg = when {
                err != null -> err
                status == "connected" -> "متصل شدید؛ $user هم برای شما درخواست فرستاده بود."
                else -> "درخواست برای $user فرستاده شد."
            }
        }
    }

    // After the phone grants READ_CONTACTS, immediately read + match.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scanContacts()
        else msg = "بدون اجازهٔ دسترسی به مخاطبان نمی‌شود آن‌ها را جستجو کرد."
    }

    // Treats text as a phone number when every character is a digit, '+', a space or one of ۰–۹;
    // for example "+98 912" counts as a phone number, while "PC12345" is a username because of its
    // letters.
    val isPhone = written.isNotEmpty() && written.all { it.isDigit() || it == '+' || it in '۰'..'۹' || it == ' ' }

    // The confirm button needs at least two characters and no pending call, and its label follows
    // isPhone.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = {
                if (!isPhone) addContactRequest(written)
                else {
                    // A typed phone number is looked up instead of requested directly.
                    busy = true; msg = null
                    // A typed number is looked up as one pair with an empty name; unlike the scan,
                    // an empty result sets found to an empty list with no message, so nothing new
                    // appears.
                    scope.launch {
                        val (list, err) = Engine.lookup(listOf(written to ""))
                        busy = false
                        if (err != null) msg = err else found = list
                    }
                }
            },
                       enabled = written.length >= 2 && !busy) { Text(if (isPhone) "پیوند" else "ارسال درخواست") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("انصراف") } },
        title = { Text("افزودن مخاطب") },
        text = {
            LazyColumn {
                // header: import-from-phone row + manual entry
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("از مخاطبان گوشی:", modifier = Modifier.weight(1f), fontSize = 13.sp, color = Color(0xFFB91C1C))
                        // With the permission already held it scans at once; otherwise the
                        // launcher asks for it and its callback starts the scan on grant.
                        IconButton(
                            onClick = {
                                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS)
                                    == PackageManager.PERMISSION_GRANTED
                                ) scanContacts()
                                else permLauncher.launch(Manifest.permission.READ_CONTACTS)
                            },
                            enabled = !busy
                        ) { Text("📥", fontSize = 20.sp) }
                    }
                    HorizontalDivider()
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(written, { written = it }, singleLine = true,
                        label = { Text("یا نام کاربری / شماره") },
                        supportingText = { Text("مثلاً PC12345  —  درخواست برای او فرستاده می‌شود تا قبول کند", fontSize = 11.sp) },
                        modifier = Modifier.fillMaxWidth())
                }
                // Row keys are "f:" plus the username, and LazyColumn keys must be unique, so each
                // username may appear only once in the results.
                found?.let { list ->
                    if (list.isNotEmpty()) item { Text("نتایج یافته‌شده از مخاطبان:", fontSize = 12.sp, color = Color(0xFFB91C1C)) }
                    items(list.size, key = { "f:" + list[it].username }) { i ->
                        val f = list[i]
                        // Captured inside the item so the invite button can start the messaging
                        // activity.
                        val context = LocalContext.current
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(f.alias ?: f.username, fontWeight = FontWeight.SemiBold)
                                Text(if (f.registered) "ثبت‌نام‌شده در P-Chat" else "هنوز ثبت‌نام نکرده", fontSize = 12.sp, color = Color.Gray)
                            }
                            when {
                                // A sent request takes precedence over registration status;
                                // unregistered entries get an invite that opens an SMS composer
                                // via an smsto URI, with f.username as the recipient address.
                                reqSent.contains(f.username) -> Text("درخواست ارسال شد", fontSize = 12.sp, color = Color(0xFF059669))
                                f.registered -> TextButton(onClick = { addContactRequest(f.username) }) { Text("درخواست") }
                                else -> TextButton(onClick = {
                                    val smsUri = Uri.fromParts("smsto", f.username, null)
                                    context.startActivity(Intent(Intent.ACTION_SENDTO, smsUri).apply {
                                        // The sms_body extra pre-fills the invitation text in the
                                        // messaging app.
                                        putExtra("sms_body", "بیا P-Chat — حریم خصوصی ۴ برابر و ضد-رهگیری. دریافتش کن در گوگل پلی: https://play.google.com/store/apps/details?id=com.valrinix.app")
                                    })
                                }) { Text("دعوت") }
                            }
                        }
                    }
                }
                // The message is the last item, so it shows below any results.
                msg?.let { item { Spacer(Modifier.height(6.dp)); Text(it, color = Color(0xFFB91C1C), fontSize = 12.sp) } }
            }
        }
    )
}

/** The "requests" inbox: incoming pending requests (accept/reject) + your outgoing pending ones (cancel). */
@Composable
fun RequestsDialog(onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Both lists are collected from Engine, so rows disappear when Engine updates them; this
    // dialog never removes entries itself.
    val incoming by Engine.incomingRequests.collectAsState()
    val outgoing by Engine.outgoingRequests.collectAsState()
    var msg by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // The status is ignored; msg is set to the error, so a success clears any earlier message and
    // a failure shows it.
    fun act(what: String, user: String, accept: Boolean = false) {
        busy = true; msg = null
        scope.launch {
            val (err, _) = Engine.contactAction(what, user, accept)
            msg = err; busy = false
        }
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("بستن") } },
        title = { Text("درخواست‌های مخاطب") },
        text = {
            LazyColumn {
                item { Text("دریافتی:", fontWeight = FontWeight.SemiBold, fontSize = 13.sp) }
                // The "Received" header is always shown, with a placeholder when the list is
                // empty. The outgoing section below is left out entirely when it is empty.
                if (incoming.isEmpty()) item { Text("هیچ درخواست تأییدنشده‌ای نداری.", fontSize = 12.sp, color = Color.Gray) }
                // The "in:" and "out:" prefixes keep keys distinct when the same username appears
                // in both lists of this one LazyColumn.
                items(incoming.size, key = { "in:" + incoming[it].username }) { i ->
                    val c = incoming[i]
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.weight(1f)) {
                            Text(c.alias ?: c.username, fontWeight = FontWeight.SemiBold)
                            Text("در حال تأیید ضدجعل امضا…", fontSize = 11.sp, color = Color.Gray)
                        }
                        // Every action button is disabled while busy, so this dialog sends one
                        // action at a time.
                        TextButton(onClick = { act("reject", c.username) }, enabled = !busy) { Text("رد") }
                        TextButton(onClick = { act("accept", c.username) }, enabled = !busy) { Text("پذیرفتن") }
                    }
                }
                // The outgoing header and rows are emitted only when there is at least one
                // outgoing request.
                if (outgoing.isNotEmpty()) {
                    item { Spacer(Modifier.height(8.dp)); Text("ارسال‌شده (در انتظار پذیرش):", fontWeight = FontWeight.SemiBold, fontSize = 13.sp) }
                    items(outgoing.size, key = { "out:" + outgoing[it].username }) { i ->
                        val c = outgoing[i]
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Text(c.alias ?: c.username, modifier = Modifier.weight(1f))
                            Text("در انتظار…", fontSize = 12.sp, color = Color.Gray)
                            TextButton(onClick = { act("cancel", c.username) }, enabled = !busy) { Text("لغو") }
                        }
                    }
                }
                msg?.let { item { Spacer(Modifier.height(6.dp)); Text(it, color = Color(0xFFB91C1C), fontSize = 12.sp) } }
            }
        }
    )
}

/** (number, name) of every phone number in the device's contacts. */
fun readContactNumbers(): List<Pair<String, String>> {
    // One pair per phone row: a contact with two numbers yields two pairs, and duplicates are
    // kept.
    val out = ArrayList<Pair<String, String>>()
    val p = android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER
    val n = android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
    // The projection order fixes column 0 as the number and column 1 as the display name; if the
    // query returns null the list stays empty, and use closes the cursor.
    Engine.app.contentResolver.query(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, arrayOf(p, n), null, null, null)?.use { c ->
        while (c.moveToNext()) c.getString(0)?.let { out.add(it to (c.getString(1) ?: "")) }
    }
    // Rows with a null number are skipped, and a missing name becomes an empty string.
    return out
}
