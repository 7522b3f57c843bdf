package com.solriza.planitearth

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Kendi kendine APK güncellemesinin alt sistemi: parça parça, sürdürülebilir indirme,
 * bilinmeyen kaynak ayarına yönlendirme ve kurulum başlatma.
 */
class ApkUpdater(val activity: MainActivity, @JvmField val channel: MethodChannel) {
    /** Set while a download or install runs, so a second one is refused. */
    @Volatile var pendingInstall = false

    fun resetPendingInstall() {
        pendingInstall = false
    }

    /**
     * downloadApk fetches the parts off the main thread and then opens the installer, or answers
     * install_permission while the app may not install packages; installApk opens a stored file.
     */
    fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "downloadApk", "installApk" -> {
                val url = call.argument<String>("url") ?: ""
                val path = call.argument<String>("path")
                if (call.method == "downloadApk" && url.isEmpty()) return result.error("bad_args", "No APK URL", null)
                if (path == null && call.method == "installApk") return result.error("bad_args", "No APK path", null)
                if (pendingInstall) return result.error("busy", "An update is already in progress", null)
                pendingInstall = true
                val totalBytes = call.argument<Number>("totalBytes")?.toLong() ?: 0L
                val parts = call.argument<List<String>>("parts")?.takeIf { it.isNotEmpty() } ?: listOf(url)
                Thread {
                    try {
                        val file = if (path != null) File(path) else downloadApk(totalBytes, url, parts)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            !activity.packageManager.canRequestPackageInstalls()
                        ) {
                            activity.runOnUiThread(DeferredCallback(this, result, 1))
                        } else {
                            installApk(file)
                            activity.runOnUiThread { resetPendingInstall(); result.success(file.path) }
                        }
                    } catch (error: Exception) {
                        activity.runOnUiThread {
                            resetPendingInstall()
                            result.error("download_failed", error.message ?: error.toString(), null)
                        }
                    }
                }.start()
            }
            "openInstallSettings" -> {
                openInstallSettings()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * APK'yı verilen parça URL'lerinden sırayla indirir: yarım kalan parçalar Range ile
     * sürdürülür, tamamlanan parçalar birleştirilir ve boyut biliniyorsa doğrulanır.
     */
    fun downloadApk(totalBytes: Long, url: String, baseUrls: List<String>): File {
        val dir = prepareUpdateDir(url)
        val finalFile = File(dir, "update.apk")
        // Hedef boyut yalnızca pozitifse bilinir.
        val sized = totalBytes > 0L
        if (sized && finalFile.isFile && finalFile.length() == totalBytes) {
            activity.runOnUiThread(ApkProgressTask(this, 1.0)) // önbellek: anında
            return finalFile
        } else finalFile.delete()

        // Her URL bir parça; dosya adı sıra numarası ve URL özetinden oluşur.
        var parts = baseUrls.mapIndexed { i, b ->
            PartFilePair(b, dir, "part-$i-${Integer.toHexString(b.hashCode())}.bin")
        }

        // Kalan-eski (stale) parçalar: aktif url'inkiler dışındaki her şeyi at.
        val keep = parts.flatMap { listOf(it.finalFile.name, it.partFile.name) }.toSet()
        dir.listFiles()?.forEach {
            if (it.name != "update.apk" && it.name !in keep) it.delete()
        }

        // Toplam ilerleme: kısmi parçalar dahil.
        var doneBytes = parts.sumOf { p ->
            when {
                p.finalFile.isFile -> p.finalFile.length()
                p.partFile.isFile -> p.partFile.length() // kısmi
                else -> 0L
            }
        }
        var shownPct = -1
        fun progress() {
            // Boyut bilinmiyorsa ilerleme bildirilmez.
            if (!sized) return
            val pct = (doneBytes * 100 / totalBytes).toInt().coerceIn(0, 100)
            if (pct != shownPct) {
                shownPct = pct
                val fraction = pct / 100.0
                activity.runOnUiThread(ApkProgressTask(this, fraction))
            }
        }
        progress()

        // Hatalar çağırana istisna olarak döner.
        parts.forEach { p ->
            if (p.finalFile.isFile) return@forEach // bu parça zaten tam
            val base = p.baseName

            fun conn(from: Long) = (URL(base).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20_000; readTimeout = 20_000; instanceFollowRedirects = true
                if (from > 0) setRequestProperty("Range", "bytes=$from-")
            }

            var from = if (p.partFile.isFile) p.partFile.length() else 0L // resume
            var c = conn(from)
            try {
                c.connect()
                val code = c.responseCode
                val ranged = from > 0 && code == HttpURLConnection.HTTP_PARTIAL
                // Resume yalnız sunucu Content-Range döndürüp başlangıç offsetini
                // doğruladığında güvenli; şüphede parça baştan alınır.
                val resume = ranged && c.getHeaderField("Content-Range")
                    ?.substringAfter("bytes ", "")?.substringBefore('-', "")?.trim()
                    ?.toLongOrNull() == from
                if (!resume && from > 0) {       // baştan al
                    // Bu parçanın kısmi baytlarını ilerlemeden düş; indirme yeniden sayar.
                    doneBytes -= from; progress()
                    // 206/416: aralıksız yeni istek
                    if (code == HttpURLConnection.HTTP_PARTIAL || code == 416) { c.disconnect(); c = conn(0); c.connect() }
                }
                if (c.responseCode !in 200..299) error("HTTP ${c.responseCode}")
                val declared = c.contentLengthLong // içerik boyutu (gövde uzunluğu)
                val received = FileOutputStream(p.partFile, resume).use { out ->
                    val buf = ByteArray(64 * 1024)
                    var got = 0L
                    c.inputStream.use { input ->
                        while (true) {
                            val n = input.read(buf); if (n < 0) break
                            out.write(buf, 0, n); got += n
                            doneBytes += n; progress()
                        }
                    }
                    got
                }
                // Bildirilen uzunluk tutmazsa parça kesiktir.
                if (declared >= 0 && received != declared) {
                    error("Short part: got $received of $declared")
                }
            } finally {
                c.disconnect()
            }
            if (!p.partFile.renameTo(p.finalFile)) // bütün olunca terfi
                error("Cannot store ${p.finalFile.name}")
        }

        // Birleştir: tek parça yeniden adlandırılır; olmazsa parçalar sırayla kopyalanır.
        run<Unit> {
            val partFiles = parts.map { it.finalFile }
            if (partFiles.size == 1 && partFiles[0].renameTo(finalFile)) return@run
            FileOutputStream(finalFile).use { out ->
                partFiles.forEach { p -> FileInputStream(p).use { it.copyTo(out) }; p.delete() }
            }
        }
        // Boyut biliniyorsa birleşik dosyayı doğrula.
        if (sized && finalFile.length() != totalBytes) {
            val got = finalFile.length()
            finalFile.delete()
            error("Size mismatch: got $got, expected $totalBytes")
        }
        return finalFile
    }

    /**
     * İndirilen APK'yı Android yükleyicisine açar. FileProvider content:// URI ile
     * verilir; mümkünse bu uygulamanın dışındaki bir açıcı seçilir.
     */
    fun installApk(file: File) {
        val uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.fileprovider", file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // açıcı içeriği okur
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Kendi paketimiz dışındaki ilk açıcıyı tercih et.
        val installer = activity.packageManager
            .queryIntentActivities(intent, 0)
            .firstOrNull { it.activityInfo.packageName != activity.packageName }
        if (installer != null) {
            intent.setClassName(installer.activityInfo.packageName, installer.activityInfo.name)
        }
        activity.startActivity(intent)
    }

    /**
     * Uygulamanın "bilinmeyen kaynaklardan yükle" iznini açan sistem ayarlarını açar.
     * Açılamazsa güvenlik ayarları yedek olur.
     */
    fun openInstallSettings() {
        try {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                )
            )
        } catch (_: Throwable) {
            try {
                activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            } catch (_: Throwable) {
                // Ayar sayfası açılamadı; yoksay.
            }
        }
    }

    /**
     * APK için önbellekte anahtar başına bir dizin döndürür. Başka anahtarlara ait
     * eski dizinleri siler; yani her zaman en fazla bir sürüm önbelleklenir.
     */
    fun prepareUpdateDir(key: String): File {
        val root = File(activity.cacheDir, "apk").apply { mkdirs() }
        val dirName = key.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "update" }
        val current = File(root, dirName)
        root.listFiles()?.forEach { child ->
            if (child.name != dirName) child.deleteRecursively()
        }
        return current.apply { mkdirs() }
    }
}
