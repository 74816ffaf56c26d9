/*
 * Serves one fixed phone-book row to any query, which ContactsTest registers partway through a
 * test. setUp creates three peers, gives sara and nima phone numbers, and signs in "me" with no
 * contacts. job23 sends requests by username, by typed phone and from the phone's contacts; job24
 * accepts, rejects and cancels. Both tests check server.requests and the contacts of "me" on the
 * server.
 */
package com.valrinix.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The phone's contacts: one number, saved under a name of its own. */
class PhoneBook : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the URI, projection and selection. The spaced "+98 912 555 6677" shares its last ten
     * digits, 9125556677, with nima's "09125556677".
     */
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
            .apply { addRow(arrayOf("+98 912 555 6677", "نیما خانه")) }
    /**
     * The write methods change nothing, and getType reports no type.
     */
    override fun getType(u: Uri) = null
    override fun insert(u: Uri, v: ContentValues?) = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** Jobs 23 and 24 from the conversation list's dialogs. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    private val srv = ServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(srv).around(compose)
    private val server get() = srv.server
    /**
     * A getter, because the server exists only after ServerRule.before().
     */
    private val me get() = server.accounts["me"]!!

    @Before fun setUp() {
        Peer(server, "ali"); Peer(server, "sara"); Peer(server, "nima")
        // The two numbers are in different formats, international and national, and both must be
        // found.
        server.accounts["sara"]!!.phone = "+989121112233"; server.accounts["nima"]!!.phone = "09125556677"
        signIn(server)
        compose.waitText("گفتگوها")
    }

    @Test fun job23_addByUsernameTypedPhoneAndThePhonesContacts() {
        compose.click("➕👤")
        // A username sends the request at once, with no lookup step.
        compose.onNode(hasSetTextAction()).performTextInput("ali"); compose.click("ارسال درخواست")
        compose.waitText("درخواست برای ali فرستاده شد.")
        // A phone number goes through the link button first, which shows the matching account,
        // SARA.
        compose.onNode(hasSetTextAction()).performTextReplacement("0912 111 2233"); compose.click("پیوند")
        compose.waitText("SARA"); compose.click("درخواست")
        compose.waitText("درخواست ارسال شد")
        // Registered only here, with the contacts permission granted at 307, so the earlier steps
        // ran without a phone book.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        compose.click("📥")
        compose.waitText("NIMA"); compose.click("درخواست")
        compose.waitUntil(10_000) { server.requests.size == 3 }
        // One request each, made by username, typed phone and phone contact.
        assertEquals(setOf("ali", "sara", "nima"), server.requests.map { it.to }.toSet())
    }

    @Test fun job24_acceptRejectCancel() {
        // An incoming request from ali shows on the list as a badge with the count 1.
        server.contact(server.accounts["ali"]!!, "request", "me")
        compose.waitText("📨 1"); compose.click("📨 1")
        compose.waitText("ALI"); compose.click("پذیرفتن")
        compose.waitUntil(10_000) { "ali" in me.contacts && Engine.incomingRequests.value.isEmpty() }
        server.contact(server.accounts["sara"]!!, "request", "me")
        compose.waitText("SARA"); compose.click("رد")
        // Rejecting must clear the request both on the server and in the app's incoming list.
        compose.waitUntil(10_000) { server.requests.isEmpty() && Engine.incomingRequests.value.isEmpty() }
        // This request goes out from "me" to nima, so the dialog offers cancel rather than accept.
        server.contact(me, "request", "nima")
        compose.waitText("NIMA"); compose.click("لغو")
        compose.waitUntil(10_000) { server.requests.isEmpty() }
        assertTrue("sara" !in me.contacts && "nima" !in me.contacts)
    }
}
