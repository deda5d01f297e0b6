/*
 * Shows the user's subscription status and offers the record list and cancellation. onCreate
 * styles the status bar, inflates the layout and calls setupViews. setupViews routes each click
 * through a companion function that takes this activity. It also starts a collector on
 * PaySdk.stateFlow that redraws the name, avatar, VIP badge and expiry text for each state, then
 * launches a refresh action in the same lifecycle scope.
 */
package com.tools.pay.ui

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.tools.pay.R
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.pay.core.CancelSubscribeAction
import app.pay.core.PayDialogBuilder
import app.pay.core.PaySdk
import paycore.RefreshSubInfoAction

class SubInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A white status bar needs the light-status-bar flag, available from API 23, so the system
        // icons draw dark and stay visible on it.
        window.setStatusBarColor(Color.WHITE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.pay_sdk_sub_info)
        setupViews()
    }

    /**
     * Must run after setContentView, because every findViewById here expects the views of
     * pay_sdk_sub_info.
     */
    fun setupViews() {
        findViewById<View>(R.id.back).setOnClickListener { onBackClicked(this, it) }
        findViewById<View>(R.id.sub_list).setOnClickListener { openRecordList(this, it) }
        val cancelBtn = findViewById<View>(R.id.cancel_sub)
        cancelBtn.setOnClickListener { confirmCancel(this, it) }
        cancelBtn.isEnabled = false

        val nameView = findViewById<TextView>(R.id.name)
        val dateView = findViewById<TextView>(R.id.date)
        val avatarView = findViewById<ImageView>(R.id.avatar)
        val vipView = findViewById<ImageView>(R.id.vip_badge)

        // 刷新用户信息
        lifecycleScope.launch {
            // collectLatest drops unfinished handling of an older state when a newer one arrives,
            // and the collector stops when the lifecycle scope is cancelled on destroy.
            PaySdk.stateFlow.collectLatest {
                // A null state shows the fixed guest label, and an empty nickname falls back to
                // the user id.
                nameView.text = it?.let { userInfo ->
                    "ID：${userInfo.nickname().ifEmpty { userInfo.userId() }}"
                } ?: "游客"
                // Avatar loading is left to the optional uiBridge hook; when the bridge or its
                // loadAvatar is null, the image is not touched.
                PaySdk.payConfig.uiBridge?.loadAvatar?.invoke(avatarView)
                if (it?.isVip() == true) {
                    if (vipView.visibility != View.VISIBLE) {
                        vipView.visibility = View.VISIBLE
                    }
                    // A whole-life VIP gets one fixed label coloured in full, while other VIPs get
                    // a label followed by their expiry date.
                    if (it.isWholeLife()) {
                        dateView.text = getString(R.string.pay_sdk_whole_life_vip)
                        dateView.setTextColor(
                            ColorStateList.valueOf(
                                Color.parseColor("#8D5814")
                            )
                        )
                    } else {
                        val date = getString(R.string.pay_sdk_expire_date)
                        // Only the text after the label is coloured. For a 5-character label the
                        // span runs from index 5 to the end, covering the two spaces and the
                        // expiry date.
                        val span = SpannableString("$date  ${it.expireDate()}")
                        span.setSpan(
                            ForegroundColorSpan(
                                Color.parseColor("#8D5814")
                            ),
                            date.length, span.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        )
                        dateView.text = span
                    }

                } else {
                    if (vipView.visibility != View.GONE) {
                        vipView.visibility = View.GONE
                    }
                    dateView.setText(R.string.pay_sdk_not_vip)
                }
            }
        }
        // The refresh runs as its own coroutine beside the collector above, and both are cancelled
        // with the activity's lifecycle.
        lifecycleScope.launch(block = RefreshSubInfoAction(this))
    }

    companion object {
        fun onBackClicked(activity: SubInfoActivity, view: View) {
            activity.onBackPressed()
        }

        fun openRecordList(activity: SubInfoActivity, view: View) {
            val intent = Intent(activity, SubRecordActivity::class.java)
            if (activity !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        }

        /**
         * Nothing is cancelled until the user confirms: only the dialog's positive button calls
         * cancelSubscription.
         */
        fun confirmCancel(activity: SubInfoActivity, view: View) {
            PayDialogBuilder(activity)
                .setMessage(activity.getString(R.string.pay_sdk_cancel_sub_desc))
                .setPositiveButton(activity.getString(R.string.ok)) { cancelSubscription(activity, it) }
                .show()
        }

        fun cancelSubscription(activity: SubInfoActivity, view: View) {
            // The cancel action runs in the activity's lifecycle scope, so closing the screen
            // cancels it if it is still running.
            activity.lifecycleScope.launch(block = CancelSubscribeAction(activity))
        }

        fun loadData(activity: SubInfoActivity) {
            activity.lifecycleScope.launch(block = RefreshSubInfoAction(activity))
        }
    }
}
