/*
 * Resumes with the parsed "data" object, or null when that object is absent or the call fails.
 */
package com.tools.pay

import kotlinx.coroutines.CancellableContinuation
import model.SkuConfig

class SkuConfigCallback(cont: CancellableContinuation<SkuConfig?>) :
    JsonCallback<SkuConfig?>(cont, null, { it.optJSONObject("data")?.let(SkuConfig::parse) })
