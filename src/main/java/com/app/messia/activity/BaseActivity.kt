package com.app.messia.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.app.messia.connection.ApiService

import io.realm.Realm

/**
 * Base of all activities: a Realm instance that lives from onCreate to onDestroy, and the REST service.
 */
@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    lateinit var realmInstance: Realm

    val apiService: ApiService = ApiService.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realmInstance = Realm.getDefaultInstance()
    }

    override fun onDestroy() {
        super.onDestroy()
        realmInstance.close()
    }
}
