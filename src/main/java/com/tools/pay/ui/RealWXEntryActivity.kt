package com.tools.pay.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import app.pay.core.PayManager

class RealWXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 处理 Intent
        // The one WeChat handle, made by PayManager for the first order, dispatches to
        // onReq/onResp; while it is null nothing is dispatched.
        PayManager.wxApi?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns this newest callback, not the launch
        // intent.
        setIntent(intent)
        PayManager.wxApi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        // WeChat answers 0 paid and -2 cancelled; any other code is a failure.
        PayManager.onPayResult(
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL -> resp.errCode
                else -> -1
            }
        )
        finish()
    }
}
