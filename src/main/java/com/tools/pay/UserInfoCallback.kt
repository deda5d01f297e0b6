package com.tools.pay

import kotlinx.coroutines.CancellableContinuation
import model.UserInfo

/** A guest (no user in "data") or a failed call gives null. */
class UserInfoCallback(cont: CancellableContinuation<UserInfo?>) :
    JsonCallback<UserInfo?>(cont, null, { it.optJSONObject("data")?.let(UserInfo::parse) })
