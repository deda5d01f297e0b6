package com.tools.pay

/**
 * The user's coin balance: 0 until initCoin has loaded it, and kept when a load fails.
 */
object PayCoin {
    var coin = 0
        private set

    suspend fun initCoin() {
        coin = PayApiClient.call(PayApiClient.get("/api/v1/user/coin"), coin) { it.optJSONObject("data")?.optInt("coin") ?: coin }
    }
}
