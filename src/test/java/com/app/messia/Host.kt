package com.app.messia

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.app.messia.service.XmppChatService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import io.realm.Realm
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The host's part that Robolectric leaves to a test: it starts the activities and services that the
 * app's own intents name, binds the real XmppChatService, and runs the main looper.
 */
object Host {

    val app: Application get() = RuntimeEnvironment.getApplication()

    private val controllers = ArrayList<ActivityController<out Activity>>()
    private val services = ArrayList<ServiceController<out Service>>()

    /**
     * Ends what a test started: its screens and services, waiting for the services' threads to finish
     * their work, then clears the stored data behind the app's async writes still queued, so that
     * none of them lands in the next test.
     */
    fun reset() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        controllers.clear()
        services.forEach { runCatching { it.destroy() } }
        services.clear()
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("IntentService[") || it.name == "XmppChatServiceThread" }
            .forEach { it.join(15000) }
        val cleared = CountDownLatch(1)
        Realm.getDefaultInstance().use { realm -> realm.executeTransactionAsync { it.deleteAll(); cleared.countDown() } }
        cleared.await(15, TimeUnit.SECONDS)
    }

    /** The launcher activity, found in the manifest as the device's launcher would. */
    fun launch(): Activity {
        return start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** The app's start for the stored user: the splash, then the screen it opens, with XmppChatService bound. */
    fun startLoggedIn(): Activity {
        bindXmppChatService()
        launch()
        idle(2000)
        return next()!!
    }

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers.add(controller)
        return controller.get()
    }

    /** The controller of a started activity, for what the system does to it (a new intent, a recreation). */
    fun controller(activity: Activity): ActivityController<out Activity> = controllers.first { it.get() === activity }

    /** The user leaves the app and comes back to the activity: it pauses and stops, then starts and resumes. */
    fun leaveAndReturn(activity: Activity) {
        controller(activity).pause().stop().restart().resume()
    }

    /** Starts the next activity the app asked for, or null when it asked for none. */
    fun next(): Activity? = shadowOf(app).nextStartedActivity?.let { start(it) }

    /** Waits for the app to open the activity (skipping the others it asked for meanwhile, e.g. permission requests). */
    fun opened(cls: Class<out Activity>): Intent {
        var found: Intent? = null
        waitUntil {
            found = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
            found != null
        }
        return found!!
    }

    /** Runs each service the app started (IntentServices work on their own thread). */
    @Suppress("UNCHECKED_CAST")
    fun runStartedServices(): List<Service> {
        val started = ArrayList<Service>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            if (cls == XmppChatService::class.java) continue
            val controller = Robolectric.buildService(cls, intent).create().startCommand(0, started.size + 1)
            services.add(controller)
            started.add(controller.get())
        }
        return started
    }

    /** Hands the binder of the real XmppChatService to the app's bindService calls. */
    fun bindXmppChatService(): XmppChatService {
        val intent = Intent(app, XmppChatService::class.java)
        val controller = Robolectric.buildService(XmppChatService::class.java, intent).create()
        services.add(controller)
        val service = controller.get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, XmppChatService::class.java), service.onBind(intent))
        return service
    }

    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until the condition holds (background threads do real work meanwhile). */
    fun waitUntil(timeoutMillis: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle(10)
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(25)
        }
    }

    /** The texts a user sees on the activity's screen. */
    fun visibleTexts(activity: Activity): List<String> = texts(activity.window.decorView)

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
