/*
 * Lists stored call records newest first from Realm and switches between the list and a no-data
 * placeholder. onActivityCreated builds the adapter over one live query and listens for changes to
 * it, while onStart starts FetchCallLogsIntentService and then refreshes. Each refresh runs a
 * fresh query to decide which of the two views to show.
 */
package com.app.messia.fragment

import android.content.Intent
import android.databinding.DataBindingUtil
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.app.messia.R
import com.app.messia.adapter.CallAdapter
import com.app.messia.databinding.FragmentCallBinding
import com.app.messia.model.bean.CallBean
import com.app.messia.model.bean.NoDataBean
import com.app.messia.service.FetchCallLogsIntentService

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort

import kotlinx.android.synthetic.main.fragment_call.view.*

class CallFragment: BaseFragment() {

    private lateinit var binding: FragmentCallBinding

    companion object {
        val TAG = CallFragment::class.simpleName

        fun newInstance(): CallFragment {
            return CallFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_call, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Content of the placeholder that refreshUi shows when there are no calls.
        binding.noDataBean = NoDataBean(R.drawable.ic_messia_greyscaled_64dp, getString(R.string.no_call_logs_found))

        val callBeans = getCalls()

        view!!.rv_calls.addItemDecoration(DividerItemDecoration(context,
            LinearLayoutManager.VERTICAL))
        view!!.rv_calls.adapter = CallAdapter(context!!, callBeans)
        // Any change to these results re-runs refreshUi, so the choice between placeholder and
        // list follows the data.
        callBeans.addChangeListener(RealmChangeListener<RealmResults<CallBean>> {
            refreshUi()
        })
    }

    // Queries every CallBean ordered by timestamp, largest first.
    private fun getCalls(): RealmResults<CallBean> {
        return Realm.getDefaultInstance().use {
            it.where(CallBean::class.java)
                .sort("timestamp", Sort.DESCENDING).findAll()
        }
    }

    override fun onStart() {
        super.onStart()
        val intent = Intent(context, FetchCallLogsIntentService::class.java)
        context?.startService(intent)
        refreshUi()
    }

    private fun refreshUi() {
        // Does nothing unless the fragment is visible; otherwise zero results hide rv_calls and
        // show item_no_data, and one or more results do the reverse.
        if (isVisible) {
            val callBeans = getCalls()
            view!!.rv_calls.visibility = if (callBeans.isEmpty()) View.GONE else View.VISIBLE
            view!!.item_no_data.visibility = if (callBeans.isEmpty()) View.VISIBLE else View.GONE
        }
    }
}
