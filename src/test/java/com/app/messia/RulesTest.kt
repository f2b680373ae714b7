/*
 * Checks the util helpers that the rest of the app relies on: turning user and group ids into JIDs
 * and back, the long and short wording of the self-destruct timer, and the input check. The class
 * runs under Robolectric so that the timer wording can read the app's string and array resources
 * through Host.app.
 */
package com.app.messia

import com.app.messia.util.FormatUtils
import com.app.messia.util.Utils
import com.app.messia.util.ValidationUtils
import com.app.messia.util.XmppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: JIDs and identities, the timer wording, the input checks. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun jidsAndIdentities() {
        // A user id made into a JID reads back as the same id, and a JID whose local part is not a
        // number reads back as -1.
        assertEquals(42, XmppUtils.getUserId(XmppUtils.getJid(42)))
        assertEquals(-1, XmppUtils.getUserId("abc@host"))
        assertEquals("g1", XmppUtils.getGroupId(XmppUtils.getGroupJid("g1")))
        // getGroupId takes a bare group id as well as a group JID, and gives the same id for both.
        assertEquals("g1", XmppUtils.getGroupId("g1"))
        assertTrue(XmppUtils.isGroupJid(XmppUtils.getGroupJid("g1")))
        assertFalse(XmppUtils.isGroupJid(XmppUtils.getJid(42)))
        // The number after "user_" in a "client:" identity is the user id; an identity without one
        // gives -1.
        assertEquals(42, Utils.getUserId("client:user_42"))
        assertEquals(-1, Utils.getUserId("client:someone"))
    }

    @Test
    fun selfDestructTimerWording() {
        val context = Host.app
        assertEquals("_username_ disabled the self-destruct timer", FormatUtils.getFormattedTime(context, -1))
        assertTrue(FormatUtils.getFormattedTime(context, 1).endsWith(" 1 second"))
        assertTrue(FormatUtils.getFormattedTime(context, 30).endsWith(" 30 seconds"))
        assertTrue(FormatUtils.getFormattedTime(context, 3600).endsWith(" 1 hour"))
        // A time of 90 seconds has no wording in either form, so both give an empty string; they
        // do not round it to "1m".
        assertEquals("", FormatUtils.getFormattedTime(context, 90))
        assertEquals(listOf("45s", "1m", "1h", "1d", "1w", ""),
            listOf(45, 60, 3600, 86400, 604800, 90).map { FormatUtils.getFormattedShortTime(it) })
        // each value the timer offers has its wording
        val values = context.resources.getIntArray(R.array.self_destruct_timer_value)
        // The label and value arrays run in parallel, so their sizes must match. Each offered
        // value must then produce non-empty wording, and the failing value is named in the
        // message.
        assertEquals(context.resources.getStringArray(R.array.self_destruct_timer_label).size, values.size)
        values.forEach { assertTrue("$it", FormatUtils.getFormattedTime(context, it).isNotEmpty()) }
    }

    @Test
    fun inputChecks() {
        // The literal text "NULL" counts as absent and becomes an empty string.
        assertEquals("", ValidationUtils.emptyIfNull("NULL"))
    }
}
