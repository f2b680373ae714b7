/*
 * Lists the stored contacts that have linked user data and opens a one-to-one chat when one is
 * picked. init sets the toolbar as the action bar with an up arrow. It then queries Realm for the
 * contacts and binds them to a ContactAdapter that reports clicks back to this activity.
 * onContactItemClick starts ChatActivity with the individual chat type and the selected user's id.
 */
package com.app.messia.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem

import com.app.messia.R
import com.app.messia.adapter.ContactAdapter
import com.app.messia.interfaces.ContactItemClickListener
import com.app.messia.model.bean.ContactBean
import com.app.messia.util.EnumUtils

class NewMessageActivity : BaseXmppActivity(), ContactItemClickListener {

    companion object {
        var TAG: String? = NewMessageActivity::class.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_new_message)
        init()
    }

    /**
     * Method to initialize layout variables
     */
    private fun init() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        // Contacts whose userBean link is null are left out; realmInstance must already be
        // non-null, or the !! throws.
        val realmResults = realmInstance!!
                .where(ContactBean::class.java)
                .isNotNull("userBean")
                .findAll()

        findViewById<RecyclerView>(R.id.rv_contact).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        findViewById<RecyclerView>(R.id.rv_contact).adapter = ContactAdapter(this, realmInstance!!, realmResults, this, false)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        Log.i(TAG, "onOptionsItemSelected()")
        when {
            item?.itemId == android.R.id.home -> onBackPressed()
        }
        // The home item calls onBackPressed and still falls through to the superclass handler.
        return super.onOptionsItemSelected(item)
    }

    override fun onContactItemClick(userId: Int) {
        val chatIntent = Intent(this, ChatActivity::class.java)
        // The chat type is sent as its ordinal Int, not as the enum, so the receiving side must
        // read it as an Int.
        chatIntent.putExtra("chat_type", EnumUtils.ChatType.INDIVIDUAL.ordinal)
        chatIntent.putExtra("user_id", userId)
        startActivity(chatIntent)
    }
}
