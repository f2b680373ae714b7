/*
 * Lists the contacts that have a linked user and opens a secret chat with the contact that is
 * tapped. init queries the host HomeActivity's realmInstance for ContactBean rows and hands the
 * results to ContactAdapter, with this fragment as the click listener. When a contact is tapped,
 * the adapter calls onContactItemClick with its userId. That method starts ChatActivity with the
 * chat type and the user id as extras.
 */
package com.app.messia.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.app.messia.R
import com.app.messia.activity.ChatActivity
import com.app.messia.activity.HomeActivity
import com.app.messia.adapter.ContactAdapter
import com.app.messia.interfaces.ContactItemClickListener
import com.app.messia.model.bean.ContactBean
import com.app.messia.util.EnumUtils
import kotlinx.android.synthetic.main.fragment_contact.*

class SecretChatFragment : BaseFragment(), ContactItemClickListener {

    companion object {
        val TAG: String? = SecretChatFragment::class.simpleName
        fun newInstance(): SecretChatFragment {
            return SecretChatFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_contact,container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
    }

    private fun init() {
        // isNotNull("userBean") drops contacts without a userBean, so the list shows only contacts
        // linked to a user.
        val contactBeanList = (activity as HomeActivity).realmInstance.where(ContactBean::class.java)
                .isNotNull("userBean")
                .findAll()
        rv_contact.addItemDecoration(DividerItemDecoration(activity,DividerItemDecoration.VERTICAL))
        rv_contact.adapter = ContactAdapter(activity as Context,
                (activity as HomeActivity).realmInstance,
                contactBeanList,
                this,
                false)
    }

    override fun onContactItemClick(userId: Int) {
        val intent = Intent(context, ChatActivity::class.java)
        // The chat type is sent as the enum's ordinal under "chat_type". The receiver must map the
        // int back through the same ordering, so reordering EnumUtils.ChatType changes the value
        // that is sent.
        intent.putExtra("chat_type", EnumUtils.ChatType.SECRET.ordinal)
        intent.putExtra("user_id", userId)
        // The !! throws if the fragment has lost its context by the time the click arrives.
        context!!.startActivity(intent)
    }

}
