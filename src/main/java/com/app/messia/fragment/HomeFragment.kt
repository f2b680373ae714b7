/*
 * Shows the stored conversations in a RecyclerView, with an empty-state view bound through data
 * binding. onCreateView inflates the layout with DataBindingUtil. Once the activity is created,
 * init sets the empty-state content, configures the list, and gives HomeListAdapter the
 * conversation results and the host's realmInstance. A subscription to the same results switches
 * visibility between the list and the empty view on every emission, and onDestroy disposes it. The
 * host must be a HomeActivity, because init casts the activity to it without a check.
 */
package com.app.messia.fragment

import android.content.Context
import android.databinding.DataBindingUtil
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.app.messia.R
import com.app.messia.activity.HomeActivity
import com.app.messia.adapter.HomeListAdapter
import com.app.messia.databinding.FragmentHomeBinding
import com.app.messia.model.bean.NoDataBean
import com.app.messia.util.database.DatabaseReadUtils

import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : BaseFragment() {

    // Assigned in onCreateView; because it is lateinit, any read before that throws.
    private lateinit var binding: FragmentHomeBinding
    // Kept so onDestroy can stop the visibility subscription; it stays null until init runs.
    private var conversationDisposable: Disposable? = null

    companion object {
        var TAG: String? = HomeFragment::class.simpleName
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_home, container, false)
        return binding.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Setup waits until here because init reads synthetic views such as rv_home and
        // item_no_data and casts the host activity, so both the view and the activity must already
        // exist.
        init()
    }

    private fun init() {
        val noData = getString(R.string.no_convesation_found)
        binding.noDataBean = NoDataBean(R.drawable.ic_messia_greyscaled_64dp, noData)

        rv_home.setHasFixedSize(true)
        (rv_home.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        rv_home.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        val conversationLiveData = DatabaseReadUtils.getConverations()

        // The adapter and the subscription below use the same conversationLiveData object, so the
        // list and the empty-view switch react to the same results.
        rv_home.adapter = HomeListAdapter(activity as Context, conversationLiveData, (activity as HomeActivity).realmInstance, true)

        // Toggle between the conversation list and the empty-state view
        conversationDisposable = conversationLiveData.asFlowable()
                .subscribe({
                    // For example, an emission with zero conversations hides rv_home and shows
                    // item_no_data, and an emission with one or more does the reverse.
                    rv_home.visibility = if (it.isEmpty()) View.GONE else View.VISIBLE
                    item_no_data.visibility = if (it.isNotEmpty()) View.GONE else View.VISIBLE
                }, {

                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The ?. covers the case where init never ran and nothing was subscribed.
        conversationDisposable?.dispose()
    }

}
