/*
 * What the tests share: the company's server on loopback (MockWebServer with the stand-in
 * certificate; www.calls-server.example points at 127.0.0.2 in the tests' JVM), a logged-in
 * session, WorkManager's test driver and a fresh Prefs for each test.
 */
package `in`.co.elsavik.calls

import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.phone.CallLogProvider
import stubs.phone.Phone
import java.io.File
import java.net.InetAddress

val app: Application get() = ApplicationProvider.getApplicationContext()

/** The server: routes by "METHOD /path" under /web/api/v1 (or the full path), 404 otherwise. */
class TestServer {
    val requests = mutableListOf<Pair<RecordedRequest, String>>()
    private val routes = HashMap<String, (RecordedRequest, String) -> MockResponse>()
    private val web = MockWebServer()

    init {
        val tls = File(System.getProperty("tls.dir"))
        val cert = HeldCertificate.decode(File(tls, "cert.pem").readText() + File(tls, "key.pem").readText())
        web.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = request.body.readUtf8()
                synchronized(requests) { requests += request to body }
                return routes[route(request)]?.invoke(request, body) ?: json(404, """{"message":"Not found."}""")
            }
        }
        web.start(InetAddress.getByName(System.getProperty("test.server.host")), 443)
    }

    fun on(route: String, answer: (RecordedRequest, String) -> MockResponse) { routes[route] = answer }
    fun on(route: String, code: Int, body: String) = on(route) { _, _ -> json(code, body) }
    fun on(route: String, body: String) = on(route, 200, body)

    fun sent(route: String) = synchronized(requests) {
        requests.filter { (r, _) -> route(r) == route }
    }

    private fun route(r: RecordedRequest) = r.method + " " + r.path!!.substringBefore('?').removePrefix("/web/api/v1")

    /** The lists Sync pulls, empty. */
    fun pulls() {
        on("GET /calls/categories", """{"data":[],"caller_types":[]}""")
        on("GET /calls", """{"data":[]}""")
        on("GET /calls/followups/pending", """{"data":[]}""")
    }

    fun close() = web.shutdown()

    companion object {
        fun json(code: Int, body: String) = MockResponse().setResponseCode(code)
            .setHeader("Content-Type", "application/json").setBody(body)
    }
}

/** Base of the tests: a server, the phone's call log and network, WorkManager's test driver. */
abstract class AppTest {
    lateinit var server: TestServer
    lateinit var callLog: CallLogProvider
    val prefs: Prefs get() = Prefs.get(app)

    @Before fun setUpPhone() {
        callLog = Phone.setUp(app)
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server = TestServer()
    }

    @After fun tearDownPhone() {
        server.close()
        // A new test is a new process: no Prefs instance carried over.
        Prefs::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun logIn(companyId: Int = 1) = prefs.apply {
        token = "tok"; userName = "Asha Rao"; mobile = "9876543210"
        this.companyId = companyId; companyName = "Acme Traders"
        companiesJson = """[{"id":1,"name":"Acme Traders"},{"id":2,"name":"Beta Agencies"}]"""
    }

    fun grantCallLog() = shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALL_LOG)

    fun work(name: String): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /** Meets the constraints and delay of the unique work [name] and waits until it has run. */
    fun runWork(name: String): WorkInfo {
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        work(name).filter { !it.state.isFinished }.forEach { driver.setAllConstraintsMet(it.id); driver.setInitialDelayMet(it.id) }
        return waitFor("work $name") { work(name).lastOrNull()?.takeIf { it.state.isFinished } }
    }

    fun notification(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    fun outbox(): List<JSONObject> = prefs.outbox().let { a -> List(a.length()) { a.getJSONObject(it) } }
}

/** Polls [get] (idling the main looper) until it gives a value; fails after [ms]. */
fun <T : Any> waitFor(what: String, ms: Long = 10_000, get: () -> T?): T {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        get()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Waits until a node shows [t] (a part of its text). */
fun ComposeTestRule.waitText(t: String) = waitUntil(10_000) { onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty() }

fun arr(vararg o: JSONObject) = JSONArray().apply { o.forEach { put(it) } }
