/*
 * Stand-in for a phone's start under Robolectric: each test begins like a new process on a phone,
 * with the manifest's content providers installed (so androidx.startup starts WorkManager) and no
 * WorkManager left over from the test before. Phone.setUp adds the call log and a connected,
 * validated network.
 */
package stubs.phone

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.lang.reflect.Method

class PhoneRunner(test: Class<*>) : RobolectricTestRunner(test) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val env = (sandbox as AndroidSandbox).testEnvironment
        env.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(env, true)
        val wm = sandbox.robolectricClassLoader.loadClass("androidx.work.impl.WorkManagerImpl")
        for (f in listOf("sDelegatedInstance", "sDefaultInstance")) wm.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

object Phone {
    /** The call log provider and a connected, validated Wi-Fi network. */
    fun setUp(ctx: Context): CallLogProvider {
        val log = Robolectric.setupContentProvider(CallLogProvider::class.java, "call_log")
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        return log
    }
}
