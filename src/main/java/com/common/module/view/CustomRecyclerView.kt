package com.common.module.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorronia.notificationmanager.R

/**
 * A RecyclerView that shows an empty view (with a title text) while its adapter has no items and
 * tells an [onEmptyListener] whenever the adapter's contents change.
 */
class CustomRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    interface onEmptyListener {
        fun isEmpty(empty: Boolean)
    }

    private var emptyView: View? = null
    private var listener: onEmptyListener? = null

    /**
     * Range changes and moves keep the count, so only changes, inserts and removes need a check.
     */
    private val observer = object : AdapterDataObserver() {
        override fun onChanged() = checkEmpty()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = checkEmpty()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = checkEmpty()
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        // The old adapter is unregistered first so it stops driving the empty view after the swap.
        this.adapter?.unregisterAdapterDataObserver(observer)
        super.setAdapter(adapter)
        adapter?.registerAdapterDataObserver(observer)
        checkEmpty()
    }

    fun setEmptyView(view: View?) {
        emptyView = view
        // Checked at once so the new view matches the current adapter.
        checkEmpty()
    }

    /** Sets the empty view's title; [flag] is accepted as the callers pass it and not used. */
    fun setEmptyData(text: String, flag: Boolean) {
        emptyView?.findViewById<TextView>(R.id.tvEmptyTitle)?.text = text
    }

    fun setEmptyListener(listener: onEmptyListener) {
        this.listener = listener
    }

    private fun checkEmpty() {
        // With no adapter, neither the empty view nor the listener is updated.
        val adapter = adapter ?: return
        val empty = adapter.itemCount == 0
        emptyView?.visibility = if (empty) View.VISIBLE else View.GONE
        listener?.isEmpty(empty)
    }
}
