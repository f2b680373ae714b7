/*
 * Sets up app-wide services once at process start, before any activity or job runs: the Realm
 * database, crash reporting, Stetho inspection of Realm from Chrome devtools, the job scheduler,
 * and bundled emoji support.
 */
package com.app.messia

import android.content.Context
import android.support.multidex.MultiDexApplication
import android.support.text.emoji.EmojiCompat
import android.support.text.emoji.bundled.BundledEmojiCompatConfig

import com.crashlytics.android.Crashlytics
import com.evernote.android.job.JobManager
import com.facebook.stetho.Stetho
import com.uphyca.stetho_realm.RealmInspectorModulesProvider

import io.fabric.sdk.android.Fabric
import io.realm.Realm

class AppController : MultiDexApplication() {

    /**
     * Realm.init must come before any Realm.getDefaultInstance call, including the one in
     * SelfDestructJob, and the job creator is registered here so JobManager can build jobs by tag
     * whenever the process starts.
     */
    override fun onCreate() {
        super.onCreate()

        //Initialize Realm(Database)
        Realm.init(this)

        //Initialize Crashlytics
        Fabric.with(this, Crashlytics())

        //Initialize chrome devtool for realm
        Stetho.initialize(Stetho.newInitializerBuilder(this)
                .enableDumpapp(Stetho.defaultDumperPluginsProvider(this))
                .enableWebKitInspector(RealmInspectorModulesProvider.builder(this).build())
                .build())

        //Initialize Job Creator for scheduling job of self destruct
        JobManager.create(this).addJobCreator(SelfDestructJobCreator())

        //Initialize library for emoji
        val config = BundledEmojiCompatConfig(this)
        EmojiCompat.init(config)

    }

    companion object {
        private val TAG = AppController::class.simpleName
    }

}
