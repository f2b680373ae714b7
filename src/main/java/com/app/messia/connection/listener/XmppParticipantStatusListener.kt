/*
 * Receives Smack multi-user-chat events about other occupants of a room: role and affiliation
 * changes, bans, kicks, nickname changes, joins and leaves. Each callback only writes one line to
 * the Android info log, with the participant's full JID. No callback changes database or UI state.
 * The xmppConnection passed in is kept as a public property.
 */
package com.app.messia.connection.listener

import android.util.Log

import com.app.messia.connection.XmppConnection

import org.jivesoftware.smackx.muc.ParticipantStatusListener
import org.jxmpp.jid.EntityFullJid
import org.jxmpp.jid.Jid
import org.jxmpp.jid.parts.Resourcepart

/**
 * Every parameter is nullable, and a null participant is logged as "null" rather than rejected.
 */
class XmppParticipantStatusListener(
    val xmppConnection: XmppConnection
) : ParticipantStatusListener {

    companion object {

        val TAG = XmppParticipantStatusListener::class.simpleName
    }

    override fun moderatorGranted(participant: EntityFullJid?) {
        Log.i(TAG, "participant moderatorGranted(): $participant")
    }

    override fun membershipRevoked(participant: EntityFullJid?) {
        Log.i(TAG, "participant membershipRevoked(): $participant")
    }

    override fun membershipGranted(participant: EntityFullJid?) {
        Log.i(TAG, "participant membershipGranted(): $participant")
    }

    override fun moderatorRevoked(participant: EntityFullJid?) {
        Log.i(TAG, "participant moderatorRevoked(): $participant")
    }

    /**
     * banned and kicked also log the actor and the reason, joined to the participant with " -> ".
     */
    override fun banned(participant: EntityFullJid?, actor: Jid?, reason: String?) {
        Log.i(TAG, "participant banned(): $participant -> $actor -> $reason")
    }

    override fun adminRevoked(participant: EntityFullJid?) {
        Log.i(TAG, "participant adminRevoked(): $participant")
    }

    override fun adminGranted(participant: EntityFullJid?) {
        Log.i(TAG, "participant adminGranted(): $participant")
    }

    override fun voiceRevoked(participant: EntityFullJid?) {
        Log.i(TAG, "participant voiceRevoked(): $participant")
    }

    override fun ownershipRevoked(participant: EntityFullJid?) {
        Log.i(TAG, "participant ownershipRevoked(): $participant")
    }

    override fun voiceGranted(participant: EntityFullJid?) {
        Log.i(TAG, "participant voiceGranted(): $participant")
    }

    override fun ownershipGranted(participant: EntityFullJid?) {
        Log.i(TAG, "participant ownershipGranted(): $participant")
    }

    override fun kicked(participant: EntityFullJid?, actor: Jid?, reason: String?) {
        Log.i(TAG, "participant kicked(): $participant -> $actor -> $reason")
    }

    /**
     * The participant logged is the occupant's full JID as the event delivers it, followed by the
     * new nickname.
     */
    override fun nicknameChanged(participant: EntityFullJid?, newNickname: Resourcepart?) {
        Log.i(TAG, "participant nicknameChanged(): $participant -> $newNickname")
    }

    /**
     * joined and left are logged the same way as role changes; nothing keeps a list of current
     * occupants.
     */
    override fun joined(participant: EntityFullJid?) {
        Log.i(TAG, "participant joined(): $participant")
    }

    override fun left(participant: EntityFullJid?) {
        Log.i(TAG, "participant left(): $participant")
    }
}
