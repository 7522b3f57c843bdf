/*
 * Collects signs that the running app was repackaged, hooked or debugged, and records them as
 * Crashlytics custom keys. collectTamperReport fills a RepackageCheck with short flag strings from
 * the Application class, label, version fingerprint, probed classes, assets, three
 * signing-certificate checks against fixed SHA-256 hashes, and /proc/self/maps. reportTamperKeys
 * and handleRepackagedBuild then publish that report, and the second adds APK, root and hook
 * details. The certificate read straight from the APK comes from a parser of the ZIP end record
 * and signing block, built on the buffer helpers at the bottom. State is shared through volatile
 * fields: checkReleaseFingerprint must run before reportTamperKeys for its result to show, and
 * exitProcess waits on exitLatch only while reportPending is set.
 */
package com.solriza.planitearth

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Debug
import app.dispatch2.RepackageCheck
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal object TamperDetector {

    @Volatile
    var detectionReason: String? = null

    @Volatile
    var detectionSource: String? = null

    @Volatile
    var detectionDetail: String? = null

    /**
     * Lowercase hex SHA-256 digests of certificates, compared by string equality with sha256Hex
     * output, so an entry only matches if it is 64 lowercase hex characters.
     */
    @JvmField
    val trustedCertHashes = setOf(
        "6618152b3a73e76ae3b4c79ad765af839df2fe9f68a757d3f74f28d94d5a3795",
        "8feca6f138d7b27c54b7343c32d952d5cb1289eed87f056c0192136b779ef3d5",
        "d9eca00dc0f912680506b089cb328346de24450a3956b3b81db859dc0378a4f9",
        "92ad68b0819bd2878c3f038dc25220287796e180425ea072738aa785721bb498",
    )

    /**
     * Probed with Class.forName without initialization, so a probe runs no static initializer of a
     * class that is present.
     */
    val hookClassNames = listOf(
        "com.sagittarius.v6.StubApplication",
        "com.baidu.protect.StubApplication",
        "com.github.hook.Cwq\$rg87g",
        "bin.mt.signature.KillerApplication",
    )
    /**
     * Matched as prefixes of the names listed at the root of the assets directory.
     */
    val hookAssetNames = listOf("hook.apk", "baiduprotect", "libbaiduprotect")
    /**
     * Matched as plain substrings of each line of /proc/self/maps.
     */
    val hookMapsMarkers = listOf("hook.apk", "baiduprotect", "/.armlib", "/.x86lib")
    val suspiciousLabelPattern =
        Regex("[\u00b2\u00b3]|pro\\s*3", RegexOption.IGNORE_CASE)

    val allowedAppClasses = setOf("com.pairip.application.Application")

    val trustedInstallers = setOf(
        "com.android.vending",
        "com.huawei.appmarket",
        "com.hihonor.appmarket",
        "com.xiaomi.market",
        "com.heytap.market",
        "com.oppo.market",
        "com.bbk.appstore",
    )

    val suspectFlagNames = setOf(
        "app_class", "class", "assets", "maps", "label",
    )

    val signatureFlagNames = setOf(
        "sig_pm", "sig_has", "sig_file",
    )

    fun collectTamperReport(activity: MainActivity): RepackageCheck {
        val report = RepackageCheck()
        val flags = report.flags

        val app = activity.applicationInfo
        report.appClass = app.className
        // A null className (no custom Application) raises no flag, and neither does the one
        // allowed class.
        if (app.className != null && app.className !in allowedAppClasses) flags.add("app_class")

        report.label = runCatching { app.loadLabel(activity.packageManager).toString() }.getOrNull()
        // The pattern matches either listed character, or "pro" followed by optional whitespace
        // and "3", ignoring case.
        if (report.label?.contains(suspiciousLabelPattern) == true) flags.add("label")

        runCatching {
            val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
            report.versionName = pi.versionName
            val versionCode =
                if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
            report.versionCode = versionCode
            // The fingerprint comparison is skipped for debuggable builds, so development builds
            // add no version flags.
            if ((app.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                flags.addAll(ExposureCalculator.fingerprintMismatches(report.versionName, versionCode))
            }
        }

        val loader = activity.classLoader
        val hasHookClass = hookClassNames.any { name ->
            runCatching { Class.forName(name, false, loader) }.isSuccess
        }
        if (hasHookClass) flags.add("class")

        // A failed asset listing counts as an empty list, so it raises no flag.
        val assets = runCatching { activity.assets.list("") }.getOrNull().orEmpty()
        if (assets.any { name -> hookAssetNames.any { name.startsWith(it) } }) flags.add("assets")

        report.signaturePm = runCatching {
            val pm = activity.packageManager
            val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= 28) {
                val info = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                when {
                    info.signingInfo == null -> null
                    // With several signers there is no rotation history, so the current signers
                    // are used instead; in either case only the last array entry is hashed below.
                    info.signingInfo!!.hasMultipleSigners() -> info.signingInfo!!.apkContentsSigners
                    else -> info.signingInfo!!.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES).signatures
            }
            signatures?.lastOrNull()?.toByteArray()?.let(::sha256Hex)
        }.getOrNull()
        // A null hash (lookup failed or no signatures) raises no flag here, only a known hash
        // outside the trusted set does.
        if (report.signaturePm != null && report.signaturePm !in trustedCertHashes) flags.add("sig_pm")

        if (Build.VERSION.SDK_INT >= 28) {
            // A failed lookup counts as trusted, so only a definite mismatch on every hash raises the flag
            val trusted = trustedCertHashes.any { hash ->
                runCatching {
                    val pm = activity.packageManager
                    val pkg = activity.packageName
                    // Turns each pair of hex digits into one byte, so a 64-character hash gives 32
                    // bytes; for example "d9" is 217, which toByte wraps to -39.
                    val keyBytes = ByteArray(hash.length / 2) { hash.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
                    pm.hasSigningCertificate(pkg, keyBytes, PackageManager.CERT_INPUT_SHA256)
                }.getOrDefault(true)
            }
            if (!trusted) flags.add("sig_has")
        }

        report.signatureFile = runCatching { apkSigningBlockHash(File(app.sourceDir)) }.getOrNull()
        when {
            // This flag covers both a parse failure and an APK with no v2 or v3 block;
            // reportTamperKeys leaves it out when it decides pir_suspect.
            report.signatureFile == null -> flags.add("sig_file_none")
            report.signatureFile !in trustedCertHashes -> flags.add("sig_file")
        }

        val hasHookInMaps = runCatching {
            File("/proc/self/maps").bufferedReader().useLines { lines ->
                lines.any { line -> hookMapsMarkers.any { line.contains(it) } }
            }
        }.getOrDefault(false)
        // An unreadable maps file counts as clean.
        if (hasHookInMaps) flags.add("maps")

        // The installer is only recorded, not compared with trustedInstallers here.
        report.installer = runCatching {
            if (Build.VERSION.SDK_INT >= 30) {
                activity.packageManager.getInstallSourceInfo(activity.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                activity.packageManager.getInstallerPackageName(activity.packageName)
            }
        }.getOrNull()

        return report
    }

    @Volatile
    var debugState: List<String> = emptyList()

    fun collectDebugState(context: Context) {
        // Debuggable builds always report an empty list and skip the Crashlytics key.
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            debugState = emptyList()
            return
        }
        val found = ArrayList<String>()
        if (runCatching { Debug.isDebuggerConnected() }.getOrDefault(false)) found.add("jdwp")
        if (runCatching { Debug.waitingForDebugger() }.getOrDefault(false)) found.add("jdwp_wait")
        // TracerPid is the pid of a process tracing this one, or 0 when none is; a missing or
        // unparsable line gives null, and no flag.
        val tracerPid = runCatching {
            File("/proc/self/status").readText()
                .lineSequence()
                .firstOrNull { it.startsWith("TracerPid:") }
                ?.substringAfter(':')?.trim()?.toIntOrNull()
        }.getOrNull()
        if (tracerPid != null && tracerPid != 0) found.add("tracer")
        debugState = found
        // The key holds a comma-joined list, such as "jdwp,tracer", or an empty string when
        // nothing was found.
        runCatching { FirebaseCrashlytics.getInstance().setCustomKey("pir_debugger", found.joinToString(",")) }
    }

    @Volatile
    internal var reportPending: Boolean = false

    /**
     * One-shot latch: once counted down, later awaits return at once.
     */
    val exitLatch = CountDownLatch(1)

    @JvmStatic
    fun exitProcess() {
        // Waits at most 5 seconds for the latch; a timeout or interruption still ends in
        // System.exit(-1).
        if (reportPending) {
            runCatching { exitLatch.await(5, TimeUnit.SECONDS) }
        }
        System.exit(-1)
    }

    @Volatile
    var customKeys: List<String> = emptyList()

    @Volatile
    var apkFileCertHash: String? = null

    @Volatile
    var appClass: String? = null

    @Volatile
    var appLabel: String? = null

    @JvmField
    @Volatile
    var releaseFingerprintMismatch: Boolean = false

    fun checkReleaseFingerprint(context: android.content.Context) {
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Clearing the version entries keeps a debuggable build from keeping mismatches
            // recorded by an earlier call.
            customKeys = customKeys.filter { it != "version_name" && it != "version_code" }
            releaseFingerprintMismatch = false
            return
        }
        val mismatches = runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionCode =
                if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
            ExposureCalculator.fingerprintMismatches(info.versionName, versionCode)
        }.getOrNull() ?: return
        // Old version_name and version_code entries are dropped before the new mismatches are
        // appended, so repeated calls do not stack them.
        customKeys = (customKeys.filter { it != "version_name" && it != "version_code" }) + mismatches
        releaseFingerprintMismatch = mismatches.isNotEmpty()
        runCatching { FirebaseCrashlytics.getInstance().setCustomKey("pir_release_fingerprint_match", mismatches.isEmpty()) }
    }

    fun reportTamperKeys(report: RepackageCheck) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        val flags = report.flags
        // A list holding only "sig_file_none" gives false, while any other flag gives true.
        val suspect = flags.any { it != "sig_file_none" }
        crashlytics.setCustomKey("pir_suspect", suspect)
        crashlytics.setCustomKey("pir_flags", flags.joinToString(","))
        crashlytics.setCustomKey("pir_app_class", report.appClass ?: "")
        crashlytics.setCustomKey("pir_label", report.label ?: "")
        crashlytics.setCustomKey("pir_version_name", report.versionName ?: "")
        // -1 marks a version code that could not be read.
        crashlytics.setCustomKey("pir_version_code", report.versionCode ?: -1L)
        // Reads the field set by checkReleaseFingerprint; if that has not run yet, the default
        // false is reported as a match.
        crashlytics.setCustomKey("pir_release_fingerprint_match", !releaseFingerprintMismatch)
        // Only the first 16 hex characters (64 bits) go into this key; the full values are set in
        // handleRepackagedBuild.
        crashlytics.setCustomKey("pir_cert_pm", report.signaturePm?.take(16) ?: "")
        // Like the key above, only the first 16 hex characters are kept.
        crashlytics.setCustomKey("pir_cert_file", report.signatureFile?.take(16) ?: "")
        crashlytics.setCustomKey("pir_installer", report.installer ?: "")
    }

    val rootPaths = listOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/su/bin/su",
        "/data/adb/magisk",
        "/data/adb/ksu",
        "/data/adb/ap",
    )

    val xposedClassNames = listOf(
        "de.robv.android.xposed.XposedBridge",
        "org.lsposed.lspd.core.Main",
        "com.android.tools.fd.runtime.BootstrapApplication",
    )

    val hookNameFragments = listOf(
        "frida", "gadget", "xposed", "lspd", "riru", "zygisk", "substrate", "edxp",
    )

    @Volatile
    var accountId: String? = null

    @Volatile
    var accountName: String? = null

    fun handleRepackagedBuild(context: Context, report: RepackageCheck) {
        val crashlytics = FirebaseCrashlytics.getInstance()

        // Full 64-character hashes, with an empty string when the report has none.
        crashlytics.setCustomKey("pir_cert_pm_full", report.signaturePm ?: "")
        crashlytics.setCustomKey("pir_cert_file_full", report.signatureFile ?: "")

        val appInfo = context.applicationInfo
        val apk = File(appInfo.sourceDir)
        // -1 and an empty string stand for a length or digest that could not be read.
        crashlytics.setCustomKey("pir_apk_size", runCatching { apk.length() }.getOrDefault(-1L))
        crashlytics.setCustomKey("pir_apk_sha256", runCatching { sha256OfFile(apk) }.getOrNull() ?: "")
        crashlytics.setCustomKey("pir_apk_dir", appInfo.sourceDir ?: "")
        // 0 when the app has no split APKs, since splitSourceDirs is then null.
        crashlytics.setCustomKey("pir_splits", appInfo.splitSourceDirs?.size ?: 0)

        runCatching {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            crashlytics.setCustomKey("pir_first_install", pi.firstInstallTime)
            crashlytics.setCustomKey("pir_last_update", pi.lastUpdateTime)
        }

        crashlytics.setCustomKey("pir_rom", Build.FINGERPRINT + " tags=" + Build.TAGS)
        // Lists each root path that exists; a path whose check throws counts as absent.
        crashlytics.setCustomKey(
            "pir_root",
            rootPaths.filter { runCatching { File(it).exists() }.getOrDefault(false) }.joinToString(",")
        )

        val loader = context.classLoader
        val hooks = ArrayList<String>()
        xposedClassNames.filter { runCatching { Class.forName(it, false, loader) }.isSuccess }
            .forEach { hooks.add(it.substringAfterLast('.', it)) }
        runCatching {
            File("/proc/self/maps").bufferedReader().useLines { lines ->
                val found = LinkedHashSet<String>()
                lines.forEach { line ->
                    val lower = line.lowercase()
                    // Lines are lowercased to match the lowercase fragments, and the LinkedHashSet
                    // keeps each fragment once, in the order first seen.
                    hookNameFragments.filter { lower.contains(it) }.forEach { found.add(it) }
                }
                hooks.addAll(found.toList())
            }
        }
        crashlytics.setCustomKey("pir_hooks", hooks.joinToString(","))

        crashlytics.setCustomKey("pir_account_id", accountId ?: "")
        crashlytics.setCustomKey("pir_account_name", accountName ?: "")
    }

    /**
     * Streams the file in 64 KiB chunks, so the whole APK is never held in memory.
     */
    fun sha256OfFile(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                md.update(buf, 0, read)
            }
        }
        // Two lowercase hex digits per byte, giving 64 characters for SHA-256.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    fun readLittleEndianBuffer(file: RandomAccessFile, offset: Long, length: Int): ByteBuffer {
        val bytes = ByteArray(length)
        file.seek(offset)
        // readFully throws EOFException if the file ends before length bytes, and the callers'
        // runCatching turns that into a null result.
        file.readFully(bytes)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    }

    /**
     * V2/V3 apk 서명 블록의 첫 인증서 SHA-256.
     * 구조: EOCD → APK Signing Block(size, "APK Sig Block 42" magic) → id 를 가진 페어(LE size, LE id, content)
     *       id == 0xf05368c0(v3) 를 우선, 없으면 0x7109871a(v2) 의 signed-data 에서 최초 인증서를 꺼냄.
     */
    fun apkSigningBlockHash(apkPath: File): String? {
        RandomAccessFile(apkPath, "r").use { file ->
            val length = file.length()
            // 22 bytes is the smallest ZIP end-of-central-directory record, so a shorter file
            // cannot hold one.
            if (length < 22) return null
            // The record can be followed by a comment of up to 0xffff bytes, so the last 22 +
            // 0xffff bytes are enough to hold the record.
            val tailLen = minOf(length, 22 + 0xffff).toInt()
            val tail = readLittleEndianBuffer(file, length - tailLen, tailLen)
            var cdOffset: Long? = null
            // Scans backward from the last position where a whole record fits, so the match
            // closest to the end of the file wins.
            for (i in tailLen - 22 downTo 0) {
                if (tail.getInt(i) == 0x06054b50) {
                    // Bytes 16 to 19 of the record hold the central directory offset, masked so a
                    // value above Int.MAX_VALUE stays positive.
                    cdOffset = tail.getInt(i + 16).toLong() and 0xffffffffL
                    break
                }
            }
            val cd = cdOffset ?: return null
            // The 24-byte footer and the 8-byte leading size must both fit before the central
            // directory.
            if (cd < 32) return null
            val footer = readLittleEndianBuffer(file, cd - 24, 24)
            val blockSize = footer.getLong()
            // The three reads run in order: block size, then the two halves of the magic.
            if (footer.getLong() != 0x20676953204b5041L || footer.getLong() != 0x3234206b636f6c42L) return null
            // The stored size leaves out its own leading 8-byte field; with cd = 10000 and
            // blockSize = 1000, blockStart is 8992.
            val blockStart = cd - blockSize - 8
            if (blockSize < 24 || blockStart < 0 || blockSize > Int.MAX_VALUE) return null
            // Skips the leading size field and leaves off the 24-byte footer, keeping only the
            // id-value pairs; in the example that is 976 bytes from 9000 to 9976.
            val block = readLittleEndianBuffer(file, blockStart + 8, (blockSize - 24).toInt())
            var v2: ByteBuffer? = null
            var v3: ByteBuffer? = null
            while (block.remaining() >= 12) {
                val size = block.getLong()
                // The size counts the 4-byte id plus the value, and it must fit in what is left of
                // the block, or parsing stops with null.
                if (size < 4 || size > block.remaining()) return null
                val id = block.getInt()
                val value = sliceBuffer((size - 4).toInt(), block)
                // Unknown ids are skipped because sliceBuffer has already moved past them; a
                // repeated id keeps its last value.
                when (id) {
                    0x7109871a -> v2 = value
                    -0x0fac9740 -> v3 = value
                }
            }
            val root = v3 ?: v2 ?: return null
            // Each read takes the first length-prefixed element of the one before: the signer
            // sequence, the first signer, then that signer's signed data.
            val signer = readLengthPrefixed(readLengthPrefixed(readLengthPrefixed(root)))
            // Moves past the digests so the next read lands on the certificate sequence.
            readLengthPrefixed(signer)               // digests
            val certificate = readLengthPrefixed(readLengthPrefixed(signer)) // first certificate
            val certBytes = ByteArray(certificate.remaining())
            certificate.get(certBytes)
            return sha256Hex(certBytes)
        }
    }

    /**
     * duplicate and slice return big-endian views, so the order is set again on both; a length
     * past the remaining bytes makes limit throw.
     */
    fun sliceBuffer(length: Int, source: ByteBuffer): ByteBuffer {
        val limit = source.position() + length
        val view = source.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        view.limit(limit)
        // Advances the source past the slice, so the caller reads the next field next.
        source.position(source.position() + length)
        return view.slice().order(ByteOrder.LITTLE_ENDIAN)
    }

    fun readLengthPrefixed(source: ByteBuffer): ByteBuffer {
        val length = source.getInt()
        // A negative length or one longer than the rest of the buffer throws
        // IllegalArgumentException, which apkSigningBlockHash's caller turns into null.
        require(length in 0..source.remaining()) { "Bad length $length" }
        return sliceBuffer(length, source)
    }

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
