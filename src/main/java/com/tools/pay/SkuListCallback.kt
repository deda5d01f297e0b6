/*
 * Entries of "data" that are not objects are dropped. A missing array or a failed call gives an
 * empty list.
 */
package com.tools.pay

import kotlinx.coroutines.CancellableContinuation
import model.Sku

class SkuListCallback(cont: CancellableContinuation<List<Sku>>) :
    JsonCallback<List<Sku>>(cont, emptyList(), { it.optJSONArray("data").mapObjects(Sku::parse).filterNotNull() })
