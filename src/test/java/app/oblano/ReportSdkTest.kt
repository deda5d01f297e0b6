/*
 * Runs the report SDK under Robolectric against a fresh ReportServer for each test, with
 * FunSdk.serverUrl pointing the report URLs at it. Each test resets the SDK first, moves scheduled
 * work forward with advance and waits on background results with waitUntil. After an advance, a
 * short sleep gives work that should not happen a chance to show up before the count is checked.
 */
package app.oblano

import android.content.Context
import com.umeng.commonsdk.UMConfigure
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.ReportServer
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReportSdkTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = context.getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE)
    private lateinit var server: ReportServer

    @Before
    fun setUp() {
        resetReportSdk()
        // Port 0 lets the system pick a free port, and server.url() then includes it.
        server = ReportServer(0).apply { start() }
        FunSdk.serverUrl = server.url()
    }

    @After
    fun tearDown() {
        server.stop()
        // serverUrl is static and would otherwise point later tests at a stopped server.
        FunSdk.serverUrl = null
    }

    private fun start() = OblaNoSdk.getInstance().start(context, "device-1", "sdk-key")

    /**
     * The keys of the rows still waiting in the table, oldest first by _id.
     */
    private fun rows(): List<String> = ReportDbHelper.getInstance(context).readableDatabase
        .query("report_event", arrayOf("event_key"), null, null, null, null, "_id")
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun startLoadsConfigsAndSendsTrackedEventsInOneBatch() {
        // An earlier run saw the init config's event and its register event, and counted ad shows.
        prefs.edit().putBoolean("key_event_happened_xh_activate", true)
            .putBoolean("key_event_happened_xh_register", true)
            .putString("key_ad_show_counter_map", """{"a":{"x":2,"y":3},"b":{"z":1}}""").commit()
        server.ibuResult = 1
        start()
        waitUntil("init config") { ReportPrefs.getInitConfig() != null }
        // The stored xh_activate event lets the init config's check pass, so FunSdk.onInitConfig
        // hands the config's key and channel to Umeng.
        assertEquals("stub-umeng-appkey", UMConfigure.sAppkey)
        assertEquals("stub-channel", UMConfigure.sChannel)
        waitUntil("ibu config") { ReportPrefs.getIbuConfig()?.result == 1 }
        FunSdk.onEvent("click", mapOf("n" to 1))
        assertTrue(ReportPrefs.hasEventHappened("click"))

        // Moving two seconds on lets the debounced upload run.
        advance(2)
        waitUntil("upload") { server.uploads.isNotEmpty() }
        val upload = server.uploads.single()
        val events = (0 until upload.events.length()).map { upload.events.getJSONObject(it) }
        // The heartbeat, register and ibu events queued during start go out together with the
        // tracked click in a single upload.
        assertEquals(setOf("xh_heartbeat", "xh_um_reg", "xh_is_ibu", "click"), events.map { it.getString("key") }.toSet())
        assertEquals(1, events.first { it.getString("key") == "click" }.getJSONObject("ext").getInt("n"))
        // Every event carries the sum of all stored ad show counters, 2 + 3 + 1 = 6, and no ad_c
        // field.
        assertTrue(events.all { it.getInt("ad_s_count") == 6 && !it.has("ad_c") })
        // tk is the device id and sdkna the key passed to start; cid is the init config's channel.
        assertEquals("device-1", upload.query["tk"])
        assertEquals("sdk-key", upload.query["sdkna"])
        assertEquals("stub-channel", upload.query["cid"])
        assertEquals("2002", upload.query["ad_aid"])
        // Rows are deleted only after a successful upload.
        waitUntil("sent rows deleted") { rows().isEmpty() }
    }

    @Test
    fun failedUploadKeepsEventsAndSendsThemAgainLater() {
        // Without batching, events are only stored.
        FunSdk.batchEnabled = false
        start()
        FunSdk.report("e1", null)
        advance(5)
        Thread.sleep(200)
        assertEquals(0, server.count("/adtrack"))

        FunSdk.batchEnabled = true
        // A 500 answer fails the upload, and both stored events, e1 included, stay in the table.
        server.uploadStatus = 500
        FunSdk.report("e2", null)
        advance(2)
        waitUntil("failed upload") { server.count("/adtrack") == 1 && !ReportUploader.requesting }
        assertTrue(rows().containsAll(listOf("e1", "e2")))

        server.uploadStatus = 200
        // No retry comes within 29 seconds of the failure. The loop below then steps one second at
        // a time until the second upload arrives.
        advance(29)
        Thread.sleep(200)
        assertEquals(1, server.count("/adtrack"))
        waitUntil("second upload") { advance(1); server.uploads.isNotEmpty() }
        assertTrue(server.events().map { it.getString("key") }.containsAll(listOf("e1", "e2")))
        waitUntil("sent rows deleted") { rows().isEmpty() }
    }

    @Test
    fun initConfigIsRetriedOnScheduleUntilTheLimit() {
        // With no init config to answer, each load fails and schedules a retry.
        server.initConfig = null
        start()
        waitUntil("first load answered") { server.count("/einit") == 1 && prefs.getInt("key_init_config_load_retry_count", 0) == 2 }
        // The failed answer scheduled the next load 15 s on.
        advance(14)
        Thread.sleep(200)
        // Fourteen seconds is one short of the 15 s delay, so there has still been only one
        // request.
        assertEquals(1, server.count("/einit"))
        // At the limit the retry already due is the last load: its answer and a forced call load no more.
        prefs.edit().putInt("key_init_config_load_retry_count", 100).commit()
        advance(1)
        waitUntil("retry") { server.count("/einit") == 2 }
        assertNull(ReportPrefs.getInitConfig())
        InitConfigLoader.instance.scheduleRetry(true)
        // Even five minutes after the forced call no request was made, so the count stays at 2.
        advance(300)
        Thread.sleep(200)
        assertEquals(2, server.count("/einit"))
    }

    @Test
    fun ibuResultZeroIsRetriedAndResultOneStoredOnce() {
        start()
        // Checking that loading is false confirms the stub's first answer was handled, without
        // storing a config, before the assert below.
        waitUntil("first ibu answer") { server.count("/ibu") == 1 && !IbuConfigLoader.INSTANCE.loading }
        assertNull(ReportPrefs.getIbuConfig())
        server.ibuResult = 1
        // Fifteen seconds brings the retry, which now gets result 1 and stores it.
        advance(15)
        waitUntil("ibu stored") { ReportPrefs.getIbuConfig()?.result == 1 }
        assertEquals(2, server.count("/ibu"))
        // Storing the config also marks its xh_is_ibu event as happened.
        assertTrue(ReportPrefs.hasEventHappened("xh_is_ibu"))

        // A stored config ends later loads, and so does turning ibu off.
        IbuConfigLoader.INSTANCE.load(true)
        // With the stored config removed, only ibuEnabled being false can be what stops the next
        // load.
        prefs.edit().remove("key_ibu_config").commit()
        OblaNoSdk.getInstance().ibuEnabled = false
        IbuConfigLoader.INSTANCE.load(true)
        advance(15)
        Thread.sleep(200)
        assertEquals(2, server.count("/ibu"))
    }

    @Test
    fun heartbeatFiresOncePerDay() {
        start()
        ReportPrefs.checkHeartbeat()
        waitUntil("heartbeat stored") { rows().isNotEmpty() }
        assertEquals(listOf("xh_heartbeat"), rows())
        // Moving the last trigger back one day, 86,400,000 ms, lets the next check store a second
        // heartbeat.
        prefs.edit().putLong("key_heartbeat_trigger_time", System.currentTimeMillis() - 86_400_000L).commit()
        ReportPrefs.checkHeartbeat()
        waitUntil("second heartbeat") { rows().size == 2 }

        val lateEvening = Calendar.getInstance().apply { set(2026, 0, 1, 23, 59) }.timeInMillis
        val earlyMorning = Calendar.getInstance().apply { set(2026, 0, 1, 0, 1) }.timeInMillis
        // 00:01 and 23:59 of one day count as the same day, while two minutes past 23:59 falls on
        // the next day.
        assertTrue(ReportPrefs.isSameDay(earlyMorning, lateEvening))
        assertFalse(ReportPrefs.isSameDay(lateEvening, lateEvening + 2 * 60_000))
    }

    @Test
    fun processChecksIgnoreKeysAndServerSetting() {
        // A process name ending in ":push" counts as the main process only when "push" is passed
        // as the second argument.
        ReportPrefs.processName = "com.tools.pay:push"
        assertFalse(ReportPrefs.isMainProcess(context, null))
        assertTrue(ReportPrefs.isMainProcess(context, "push"))
        // Outside the main process the start loads nothing.
        start()
        advance(30)
        Thread.sleep(200)
        assertTrue(server.requests.isEmpty())
        ReportPrefs.processName = "com.other.app"
        // With an unrelated process name, isMainProcess is expected to return true.
        assertTrue(ReportPrefs.isMainProcess(context, null))

        // Adding "a" twice keeps one copy. Clearing the cached prefs below makes the read go back
        // to the stored preferences.
        ReportPrefs.addIgnoreUpgradeEventKey("a")
        ReportPrefs.addIgnoreUpgradeEventKey("a")
        ReportPrefs.addIgnoreUpgradeEventKey("b")
        ReportPrefs.prefs = null
        assertEquals(setOf("a", "b"), ReportPrefs.getIgnoreUpgradeEventKeys())

        // With serverUrl set, the scheme and host are replaced, the path and query are kept, and
        // the parameters follow after "&".
        assertTrue(UrlParams.buildRequestUrl(context, "https://config.example/einit?retryCount=3")
            .startsWith(server.url() + "/einit?retryCount=3&"))
        FunSdk.serverUrl = null
        // With serverUrl null, the URL stays as written and the parameters start after "?".
        assertTrue(UrlParams.buildRequestUrl(context, "https://upload.report.example/adtrack")
            .startsWith("https://upload.report.example/adtrack?"))
    }
}
