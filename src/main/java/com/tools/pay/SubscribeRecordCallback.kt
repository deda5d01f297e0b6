package com.tools.pay

import kotlinx.coroutines.CancellableContinuation
import model.SubscribeRecord

/** A null entry in "data" stays a null record. */
class SubscribeRecordCallback(cont: CancellableContinuation<List<SubscribeRecord?>>) :
    JsonCallback<List<SubscribeRecord?>>(cont, emptyList(), { it.optJSONArray("data").mapObjects(SubscribeRecord::parse) })
