/*
 * A bottom sheet that lists the self-destruct timer labels from a string array resource and
 * forwards the chosen position to the host. onAttach hard-casts the host context to
 * SelfDestructTimerAdapter.OnTimerSelection, so attaching to any other host throws
 * ClassCastException. The fragment itself listens to the adapter. On a selection it dismisses
 * first and then passes the position to the host unchanged.
 */
package com.app.messia.fragment

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.app.messia.R
import com.app.messia.adapter.SelfDestructTimerAdapter
import kotlinx.android.synthetic.main.fragment_self_destruct_timer.*

class SelfDestructTimerFrag: BaseBottomSheetDialogFragment(),SelfDestructTimerAdapter.OnTimerSelection {

    private var onTimerSelection: SelfDestructTimerAdapter.OnTimerSelection? = null

    companion object {
        val TAG: String? = SelfDestructTimerFrag::class.simpleName
        fun newInstance():SelfDestructTimerFrag {
            return SelfDestructTimerFrag()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        onTimerSelection = context as SelfDestructTimerAdapter.OnTimerSelection
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_self_destruct_timer, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
    }

    private fun init() {
        // Setup runs only when a context is present; otherwise rv_timer is left without an
        // adapter.
        context?.let {
            rv_timer.setHasFixedSize(true)
            rv_timer.addItemDecoration(DividerItemDecoration(it,DividerItemDecoration.VERTICAL))

            val timerLabelArray = it.resources.getStringArray(R.array.self_destruct_timer_label)
            // Passing this makes the adapter's selections come back through onTimerSelected below,
            // not go straight to the host.
            rv_timer.adapter = SelfDestructTimerAdapter(it,timerLabelArray,this)
        }
    }

    // Dismisses before relaying, so the sheet closes even while the host handles the position.
    override fun onTimerSelected(position: Int) {
        dismiss()
        onTimerSelection?.onTimerSelected(position)
    }
}
