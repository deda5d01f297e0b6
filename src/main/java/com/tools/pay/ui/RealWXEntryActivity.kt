package com.tools.pay.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import paycore.PayApiHolder
import app.pay.core.PayManager

class RealWXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 处理 Intent
        PayManager.wxApi?.handleIntent(intent, this)
        // Both SDK handles receive the same intent; a null handle is skipped, so only the
        // initialised one dispatches to onReq/onResp.
        PayApiHolder.api?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns this newest callback, not the launch
        // intent.
        setIntent(intent)
        PayManager.wxApi?.handleIntent(intent, this)
        PayApiHolder.api?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
    }
}
