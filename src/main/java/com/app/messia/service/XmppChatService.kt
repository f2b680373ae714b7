/*
 * Keeps one XMPP connection on a dedicated background thread and exposes chat operations to bound
 * clients. onCreate starts a HandlerThread and posts the first connect. Every public method only
 * posts its work to that thread's handler, so calls into XmppConnection run one at a time, in
 * posting order, off the caller's thread. The companion connectionState is set to CONNECTING
 * before each connect attempt and to DISCONNECTED when the attempt throws. onDestroy posts a
 * disconnect and then quits the thread safely.
 */
package com.app.messia.service

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.support.v4.os.ResultReceiver
import android.util.Log

import com.app.messia.connection.LocalBinder
import com.app.messia.connection.XmppConnection
import com.app.messia.model.bean.MessageBean
import com.app.messia.util.EnumUtils.ConnectionState

import java.lang.ref.WeakReference

import org.jxmpp.jid.Jid

class XmppChatService : Service() {
    companion object {

        private val TAG = XmppChatService::class.simpleName

        /**
         * Lives in the companion, so it is shared across instances. It starts as DISCONNECTED and
         * is written from both the main thread and the worker thread.
         */
        var connectionState: ConnectionState? = ConnectionState.DISCONNECTED
    }

    private var thread: HandlerThread? = null
    /**
     * Once the looper has quit, runnables posted here are not run.
     */
    private var handler: Handler? = null
    /**
     * Created lazily on the worker thread and reused across reconnects.
     */
    private var connection: XmppConnection? = null

    override fun onCreate() {
        Log.i(TAG, "onCreate()")

        super.onCreate()

        connectionState = ConnectionState.CONNECTING

        // creating thread
        thread = HandlerThread("XmppChatServiceThread").also {
            it.start()
            // The thread must be started before its looper is read. The handler then runs
            // everything it is given on that thread.
            handler = Handler(it.looper)
            handler?.post { initConnection() }
        }

    }

    override fun onBind(intent: Intent): IBinder? {
        Log.i(TAG, "onBind()")
        // The binder holds this service only through a weak reference.
        return LocalBinder(WeakReference(this))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand()")
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.i(TAG, "onUnbind")
        return super.onUnbind(intent)
    }

    fun reconnectXmppConnection() {
        // A reconnect reuses the existing connection object rather than creating a new one.
        handler?.post { initConnection() }
    }

    fun joinAllRooms() {
        handler?.post { connection?.joinAllRooms() }
    }

    fun joinRoom(groupId: String, nickname: String) {
        handler?.post { connection?.joinRoom(groupId, nickname) }
    }

    fun sendMessage(messageBean: MessageBean) {
        // connection?. skips the work only while connection is null. After the first
        // initConnection it is set, even if connect failed.
        handler?.post { connection?.sendMessage(messageBean) }
    }

    fun sendPendingMessages() {
        handler?.post { connection?.sendPendingMessages() }
    }

    fun createRosterEntry(userId: Int, name: String) {
        Log.i(TAG, "createRosterEntry()")
        handler?.post { connection?.createRosterEntry(userId, name) }
    }

    fun createRoom(groupName: String, resultReceiver: ResultReceiver) {
        handler?.post { connection?.createRoom(groupName, resultReceiver) }
    }

    fun inviteSingleToRoom(groupId: String, otherUserId: Int, reason: String) {
        handler?.post { connection?.inviteSingleToRoom(groupId, otherUserId, reason) }
    }

    fun inviteMultipleToRoom(
        groupId: String,
        otherUserIds: List<Int>,
        reason: String,
        resultReceiver: ResultReceiver
    ) {
        handler?.post {
            connection?.inviteMultipleToRoom(
                groupId,
                otherUserIds,
                reason,
                resultReceiver
            )
        }
    }

    fun removeMember(
        groupId: String,
        otherUserId: Int,
        reason: String,
        resultReceiver: ResultReceiver
    ) {
        handler?.post { connection?.removeMember(groupId, otherUserId, reason, resultReceiver) }
    }

    fun leaveRoom(groupId: String, resultReceiver: ResultReceiver) {
        handler?.post { connection?.leaveRoom(groupId, resultReceiver) }
    }

    fun getLastSeen(jid: Jid) {
        handler?.post {
            connection?.getLastSeen(jid)
        }
    }

    private fun initConnection() {
        Log.d(TAG, "initConnection()")

        // The connection is created once, on the first call only.
        if (connection == null) {
            connection = XmppConnection(this)
        }

        try {
            // Nothing here sets a connected state after connect returns.
            connectionState = ConnectionState.CONNECTING
            connection?.connect()
        } catch (e: Exception) {
            Log.e(TAG, "Exception : ${e.message}")
            connectionState = ConnectionState.DISCONNECTED
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy()")

        super.onDestroy()

        // The disconnect is posted before quitSafely, so it still runs before the looper stops.
        handler?.post {
            connection?.disconnect()
        }
        thread?.quitSafely()

    }
}
