/*
 * Checks hosted version descriptors for a newer build of this app, downloads the APK into cache
 * and hands it to the system installer. check walks the sources in order on the IO dispatcher, and
 * the first one that returns a parseable descriptor decides the outcome; its URL is also the base
 * for the APK link. download takes an Update from check and checks the fetched archive itself
 * before returning it. Callers then use canInstall, openInstallPermission if needed, and install;
 * dailyCheck limits check through a timestamp stored in Prefs, which check refreshes.
 */
package `in`.co.elsavik.calls

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Over-the-air updates without Google Play.
 *
 * How it works: the website hosts `version.json` next to the APK. We fetch it, compare
 * `versionCode` with what's installed, and if newer, download the APK and hand it to the
 * system installer. No background self-replacement (impossible without root) — the user
 * still taps "Install", but we do all the checking and downloading.
 *
 * version.json schema:
 *   { "versionCode": <int>, "versionName": "...", "apk": "elsavik-calls.apk", "notes": "...", "required": false }
 *
 * Sources are tried in order and the first one that answers decides. The APK is resolved
 * against the URL that served the version.json, so a relative "apk" is downloaded from the same base URL.
 */
object Updater {
    /** @return the update to show, or null. `null` also means "already on the latest". */
    suspend fun check(ctx: Context): Update? = withContext(Dispatchers.IO) {
        // A source that times out, answers with anything but 200 or returns invalid JSON is
        // skipped; only a parsed descriptor stops the loop.
        for (source in sources) {
            val json: JSONObject
            val url: URL
            try {
                url = URL(source)
                val c = url.openConnection() as HttpURLConnection
                c.connectTimeout = 10_000
                c.readTimeout = 10_000
                c.setRequestProperty("Cache-Control", "no-cache")
                if (c.responseCode != 200) { c.disconnect(); continue }
                val body = c.inputStream.bufferedReader().use { it.readText() }
                json = JSONObject(body)
                c.disconnect()
            } catch (e: Exception) { continue }  // try the next source

            // Never throw out of the loop on a remote/user-influenced value — a hostile
            // apk:"javascript:..." would crash URL(); treat any error as "source has no usable update".
            try {
                // A missing versionCode becomes 0, so it never beats an installed code above 0.
                val code = json.optInt("versionCode", 0)
                // Resolved relative to the descriptor URL: a descriptor at /app/version.json with
                // apk "elsavik-calls.apk" yields /app/elsavik-calls.apk, while an absolute URL is kept
                // as given.
                val apk = URL(url, json.optString("apk", "elsavik-calls.apk")).toString()
                // Record that we checked now — even if no update is found — so "Check for updates"
                // can report "up to date" rather than only ever saying something when a download
                // happens to be available.
                Prefs.get(ctx).lastUpdateCheck = System.currentTimeMillis()
                // A non-HTTPS APK link ends the whole check with null, so later sources are not
                // consulted.
                if (!apk.startsWith("https://")) return@withContext null   // force HTTPS
                // Offer an update purely on "newer than what's installed".
                return@withContext if (code > currentCode(ctx))
                    Update(code, json.optString("versionName"), apk, json.optString("notes"), json.optBoolean("required", false))
                else null
            } catch (e: Exception) { continue }
        }
        // Reached only when every source was skipped.
        null
    }

    /** Download the APK to cache, verify it really is our app with a newer version, return the file. */
    suspend fun download(ctx: Context, u: Update, progress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        val dir = File(ctx.cacheDir, "updates").apply { mkdirs() }
        // Purge every file in the updates dir so old APKs and leftover partial downloads
        // never pile up in cache.
        dir.listFiles()?.forEach { it.delete() }
        // Named after the offered code, e.g. code 42 becomes elsavik-calls-42.apk.
        val apk = File(dir, "elsavik-calls-${u.code}.apk")

        val c = URL(u.apkUrl).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000; c.readTimeout = 30_000
        try {
            if (c.responseCode != 200) throw ApiException(c.responseCode, "Download failed (${c.responseCode})")
            // contentLengthLong is -1 when the server sends no length, and then progress is never
            // reported.
            val total = c.contentLengthLong
            c.inputStream.use { inS ->
                apk.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024); var done = 0L; var n: Int
                    while (inS.read(buf).also { n = it } >= 0) {
                        out.write(buf, 0, n); done += n
                        // Percent of bytes so far, e.g. 16 MB of 64 MB gives 25; multiplying as
                        // Long keeps large files from overflowing.
                        if (total > 0) progress((done * 100 / total).toInt())
                    }
                }
            }
        } finally { c.disconnect() }

        // Safety: refuse to install anything that isn't us or isn't newer.
        val info = ctx.packageManager.getPackageArchiveInfo(apk.path, 0)
        // The package name and version code are read from the archive itself, so a file whose
        // descriptor claims a newer version but whose archive does not is still rejected and
        // deleted.
        if (info == null || info.packageName != ctx.packageName || info.longVersionCode <= currentCode(ctx)) {
            apk.delete(); throw ApiException(0, "The downloaded file is not a newer ElsaVik Calls app.")
        }
        apk
    }

    /** Whether the user has allowed this app to install packages. */
    fun canInstall(ctx: Context) = ctx.packageManager.canRequestPackageInstalls()

    fun openInstallPermission(ctx: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
        ctx.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun install(ctx: Context, apk: File) {
        // FileProvider throws if no provider with this authority covers the file's location.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", apk)
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    /** Notify if a newer version exists, checking at most once every 20 hours. */
    suspend fun dailyCheck(ctx: Context) {
        // 20 hours is 72,000,000 ms; if every source failed, the timestamp is not updated, so the
        // next call tries again.
        if (System.currentTimeMillis() - Prefs.get(ctx).lastUpdateCheck < 20 * 60 * 60 * 1000) return
        val u = check(ctx) ?: return
        Notifier.updateAvailable(ctx, u.name)
    }

    /**
     * Comparisons elsewhere use this Int form of longVersionCode.
     */
    fun currentCode(ctx: Context): Int =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode.toInt()

    /** Comma-separated update sources, tried in order. */
    internal val sources: List<String>
        get() = BuildConfig.UPDATE_URLS
            .split(',')
            .map { it.trim() }
            // an https: URL only — never fetch over cleartext
            .filter { it.startsWith("https://") }

    data class Update(val code: Int, val name: String, val apkUrl: String, val notes: String, val required: Boolean)
}
