/*
 * Shows contacts that have a linked userBean, but only once the contacts permission is held. Each
 * onStart either requests READ_CONTACTS or runs init, which starts a sync through
 * SyncContactIntentService and binds a ContactAdapter to a query on the hosting HomeActivity's
 * Realm. Clicking a contact opens ChatActivity for that user.
 */
package com.app.messia.fragment

import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.app.messia.R
import com.app.messia.activity.ChatActivity
import com.app.messia.activity.HomeActivity
import com.app.messia.adapter.ContactAdapter
import com.app.messia.interfaces.ContactItemClickListener
import com.app.messia.model.bean.ContactBean
import com.app.messia.service.SyncContactIntentService
import com.app.messia.util.EnumUtils

import kotlinx.android.synthetic.main.fragment_contact.view.*

class ContactFragment: BaseFragment(), ContactItemClickListener {

    companion object {
        val TAG = ContactFragment::class.simpleName

        fun newInstance(): ContactFragment {
            return ContactFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact, container, false)
    }

    override fun onStart() {
        super.onStart()
        // When the permission is missing, init is not run on this start, so the list stays unbound
        // until a later start or another call to init.
        if (ContextCompat.checkSelfPermission(activity as Context, READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            // 201: request code for the contacts permission
            ActivityCompat.requestPermissions(activity as Activity, arrayOf(READ_CONTACTS), HomeActivity.RC_PERM_CONTACT)
        else
            init()
    }

    // Skipped when the fragment is detached; the context is cast to HomeActivity, so any other
    // host throws ClassCastException.
    fun init() {
        if (context != null) {
            SyncContactIntentService.syncExistingContact(context!!.applicationContext)

            // Only contacts whose userBean is set are listed; the Realm belongs to the activity
            // and is not closed here.
            val contactBeans = (context as HomeActivity).realmInstance.where(ContactBean::class.java)
                .isNotNull("userBean").findAll()

            // One divider for the list, however many starts run this.
            if (view!!.rv_contact.itemDecorationCount == 0)
                view!!.rv_contact.addItemDecoration(DividerItemDecoration(context!!, LinearLayoutManager.VERTICAL))
            // A new adapter replaces the previous one on every call.
            view!!.rv_contact.adapter = ContactAdapter(context!!, (context as HomeActivity).realmInstance,
                contactBeans, this, false)
        }
    }

    // chat_type carries the enum ordinal, so ChatActivity must read it against the same ChatType
    // order.
    override fun onContactItemClick(userId: Int) {
        context!!.startActivity(Intent(context, ChatActivity::class.java)
            .putExtra("chat_type", EnumUtils.ChatType.INDIVIDUAL.ordinal)
            .putExtra("user_id", userId)
        )
    }
}
