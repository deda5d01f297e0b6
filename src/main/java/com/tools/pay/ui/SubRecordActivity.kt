/*
 * Lists the user's subscription records. onCreate fetches them once in a coroutine, copies the
 * non-null entries into records and then attaches a RecordAdapter that reads that same list by
 * position. The empty view is shown only when no record remains. The adapter is created after the
 * list is filled, so no change notification is needed.
 */
package com.tools.pay.ui

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tools.pay.R
import kotlinx.coroutines.launch
import app.pay.core.PaySdk
import model.SubscribeRecord

class SubRecordActivity : AppCompatActivity() {
    /**
     * This list is shared by the loading coroutine and the adapter, and it is written only in
     * onCreate's coroutine before the adapter is attached.
     */
    val records = ArrayList<SubscribeRecord>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setStatusBarColor(Color.WHITE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.pay_sdk_sub_list)
        findViewById<View>(R.id.back).setOnClickListener { onBackClicked(this, it) }
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        list.layoutManager = LinearLayoutManager(this)
        lifecycleScope.launch {
            // A null result counts as no records, and null entries are dropped next. For example,
            // a result of two nulls leaves records empty and shows the empty view.
            val result = PaySdk.fetchSubscribeRecord() ?: emptyList()
            records.clear()
            records.addAll(result.filterNotNull())
            list.adapter = RecordAdapter()
            findViewById<View>(R.id.empty).visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Each holder looks up its seven text views once when a row is inflated, so binding only has
     * to set text.
     */
    inner class RecordViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val titleView: TextView = item.findViewById(R.id.sub_title)
        val startTimeView: TextView = item.findViewById(R.id.start_time)
        val endTimeView: TextView = item.findViewById(R.id.end_time)
        val nameView: TextView = item.findViewById(R.id.name)
        val payChannelView: TextView = item.findViewById(R.id.pay_channel)
        val payTimeView: TextView = item.findViewById(R.id.pay_time)
        val orderView: TextView = item.findViewById(R.id.order)
    }

    inner class RecordAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Inflating with the parent but without attaching gives the row the parent's layout
         * params, and RecyclerView adds the row itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
                = RecordViewHolder(layoutInflater.inflate(R.layout.pay_sdk_sub_item, parent, false))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder creates only RecordViewHolder instances.
            holder as RecordViewHolder
            val record = records[position]
            holder.titleView.text = record.title()
            holder.startTimeView.text = record.startTime()
            holder.endTimeView.text = record.endTime()
            holder.nameView.text = record.name()
            holder.payChannelView.text = record.payChannel()
            holder.payTimeView.text = record.payTime()
            holder.orderView.text = record.order()
        }

        /**
         * The count is read from records on each call, so it matches the list the binder indexes
         * into.
         */
        override fun getItemCount() = records.size
    }

    companion object {
        fun onBackClicked(activity: SubRecordActivity, view: View) {
            activity.onBackPressed()
        }
    }
}
