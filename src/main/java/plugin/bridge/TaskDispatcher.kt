/*
 * Packs many unrelated deferred actions into one callable object. The constructor stores a payload
 * and an integer kind, and invoking the object runs the branch chosen by kind against the payload
 * cast to that branch's type. Branches build a database open helper, enqueue and reschedule
 * background work, read temperatures from several USB devices, load a device catalogue from
 * Flutter method-call arguments, and run watchdog, update and startup tasks. Catalogue loading
 * replaces the contents of the BuiltInCatalogue and InstalledCatalogue singletons on each call.
 * Several branches block the calling thread on latches, sleeps or USB transfers, so the caller
 * decides which thread pays for that.
 */
package plugin.bridge

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Context
import android.hardware.usb.UsbDeviceConnection
import android.os.Build
import android.util.Log
import appupdate.UpdateCall
import appupdate.UpdateService
import channel.PendingCall
import com.mapbox.maps.mapbox_maps.MapRecorderController
import com.mapbox.maps.mapbox_maps.d_2
import db.RefHolder
import devices.AdsbReceiver
import devices.BuiltInCatalogue
import devices.DeviceSession
import devices.InstalledCatalogue
import devices.ProbeClient
import devices.ProcedureClient
import devices.ReadingHolder
import devices.RegisterClient
import devices.RegisterIo
import devices.RegisterSettings
import devices.RowCompatibility
import devices.StreamingDeviceClient
import devices.UsbLink
import dispatch.DispatchSource
import dispatch.SourceAdapter
import enqueue.EnqueueChecks
import enqueue.EnqueueRunner
import errors.InstallError
import exec.ExecutorProvider
import features.FeatureOption
import gnss.GnssNmeaListener
import input.FieldBinding
import io.flutter.plugin.common.MethodCall
import java.io.File
import java.util.UUID
import jobs.JobCleanup
import jobs.NamespacedJobs
import options.FeatureKind
import org.json.JSONObject
import persistence.DatabaseCalls
import power.AutostartPrompt
import share.SharePlugin
import shared.DaoCall
import shared.LazyHolder
import state.StateHolder
import storage.DatabaseFactory
import sync.ReadyGate
import tasks.TaskSource
import taskutil.TaskResults
import updates.InAppUpdateClient
import usb.UsbDeviceHandle
import util.PlayLogger
import work.SchedulerDispatch
import work.WorkChain
import work.WorkRuntime

/**
 * The kind decides how payload is cast, so a payload of the wrong type for its kind fails with
 * ClassCastException inside invoke.
 */
class TaskDispatcher(
    val payload: Any?,
    val kind: Int,
) : () -> Any? {

    override fun invoke(): Any? = when (kind) {
        0 -> (payload as OpenHelperConfig).let { job ->
            val sqliteDb = job.name
            // The no-backup directory is used only when a name is given and the flag is set; a
            // null name is passed on unchanged.
            val name = if (sqliteDb != null && job.useNoBackupDirectory) {
                File(job.context.noBackupFilesDir, sqliteDb).absolutePath
            } else {
                sqliteDb
            }
            OpenHelper(job.context, name, RefHolder(1), job.callback, job.allowDataLossOnRecovery).apply {
                // Write-ahead logging is applied after construction, so it reflects the
                // configuration's flag on every new helper.
                setWriteAheadLoggingEnabled(job.writeAheadLoggingEnabled)
            }
        }
        1 -> (payload as LazyHolder).provider.get()
        2 -> (payload as Iterable<*>).iterator()
        3 -> (payload as StateHolder).provider.get()
        4 -> (payload as ExecutorProvider)()
        5 -> UUID.randomUUID().toString()
        6 -> {
            (payload as ReadyGate).latch.await()
            Unit
        }
        // The when is exhaustive over FeatureKind, so adding an enum constant without a branch
        // here stops compilation.
        7 -> when ((payload as FeatureOption).kind()) {
            FeatureKind.DYNAMIC_RANGE -> 0
            FeatureKind.FPS_RANGE -> 1
            FeatureKind.VIDEO_STABILIZATION -> 2
            FeatureKind.IMAGE_FORMAT -> 3
            FeatureKind.RECORDING_QUALITY -> 4
        }
        8 -> {
            (payload as PendingCall).result.notImplemented()
            Unit
        }
        9 -> {
            (payload as () -> Any?)()
            Unit
        }
        10 -> (payload as WorkChain).let { continuationImpl ->
            val workManagerImpl = continuationImpl.runtime
            val unit = HashSet<String>().also { it.addAll(continuationImpl.ids) }
            // Holds the ids this chain depends on; if any of the chain's own ids appears among
            // them, the chain depends on itself.
            val hasCycles = WorkChain.collectPrerequisiteIds(continuationImpl)
            val iterator = unit.iterator()
            var cycle = false
            while (true) {
                if (!iterator.hasNext()) {
                    unit.removeAll(continuationImpl.ids)
                    break
                }
                if (hasCycles.contains(iterator.next())) {
                    cycle = true
                    break
                }
            }
            if (cycle) {
                // Thrown before the transaction opens, so a cyclic chain never touches the
                // database.
                throw IllegalStateException("WorkContinuation has cycles ($continuationImpl)")
            }
            val workDatabase = workManagerImpl.workDatabase
            val configuration = workManagerImpl.configuration
            workDatabase.beginTransaction()
            val needsScheduling = try {
                EnqueueChecks.validate(workDatabase, configuration, continuationImpl)
                val scheduled = EnqueueRunner.processContinuation(continuationImpl)
                // Reached only if validation and processing both finish without throwing;
                // otherwise endTransaction in finally rolls the work back.
                workDatabase.setTransactionSuccessful()
                scheduled
            } finally {
                workDatabase.endTransaction()
            }
            if (needsScheduling) {
                // Scheduling runs after the transaction has ended, and only when
                // processContinuation reported that something needs scheduling.
                SchedulerDispatch.schedule(configuration, workManagerImpl.workDatabase, workManagerImpl.schedulers)
            }
            Unit
        }
        11 -> (payload as WorkRuntime).let { systemAlarmScheduler ->
            val arraySet = systemAlarmScheduler.workDatabase
            val androidContext = systemAlarmScheduler.context
            if (Build.VERSION.SDK_INT >= 34) {
                // On API 34 and above, jobs in the namespaced scheduler are cleared first as well.
                NamespacedJobs.schedulerFor(androidContext).cancelAll()
            }
            val jobScheduler = androidContext.getSystemService("jobscheduler") as JobScheduler
            val jobInfos = JobCleanup.pendingJobs(androidContext, jobScheduler)
            if (jobInfos != null && !jobInfos.isEmpty()) {
                val size = jobInfos.size
                var index = 0
                while (index < size) {
                    val info = jobInfos[index]
                    // Cancels every pending job found, so the schedule call below starts from an
                    // empty job list and its new jobs are not among those cancelled.
                    index++
                    JobCleanup.cancel(jobScheduler, info.id)
                }
            }
            // The result is cast to Number, so a non-numeric return fails here before any
            // rescheduling happens.
            DatabaseCalls.run(arraySet.v().a, false, true, DaoCall(24)) as Number
            SchedulerDispatch.schedule(
                systemAlarmScheduler.configuration,
                arraySet,
                systemAlarmScheduler.schedulers
            )
            Unit
        }
        // Returns the payload unchanged.
        12 -> payload
        13 -> MapRecorderController.a(payload as Function1<*, *>)
        14 -> {
            SourceAdapter((payload as DispatchSource))
        }
        15 -> (payload as MethodCall).let { methodCall ->
            val empty = emptyList<String>()
            // Missing arguments fall back to empty lists, so a bare call clears the catalogue and
            // reports zero installed rows.
            val list = methodCall.argument<List<String>>("payloads")
                ?: empty
            val iterable = methodCall.argument<List<String>>("ignoreBuiltIn")
                ?: empty
            // Entries are "vendor:product" in hex; malformed ones are skipped
            val mutableList = ArrayList<Pair<Int, Int>>()
            for (entry in iterable) {
                val strings = entry.trim().split(":")
                val pair = runCatching {
                    // For example "0403:6001" gives Pair(1027, 24577); an entry with no colon
                    // fails on strings[1] and is dropped.
                    Pair(strings[0].toInt(16), strings[1].toInt(16))
                }.getOrNull()
                if (pair != null) {
                    mutableList.add(pair)
                }
            }
            // Replaced wholesale on each call, and toSet drops duplicate pairs.
            BuiltInCatalogue.ignoredBuiltIn = mutableList.toSet()
            if (BuiltInCatalogue.ignoredBuiltIn.isNotEmpty()) {
                Log.w(
                    "PlanItASI",
                    "catalogue: pretending not to have built-in tables for " +
                        BuiltInCatalogue.ignoredBuiltIn.joinToString(transform = d_2(24))
                )
            }
            InstalledCatalogue.tables = InstalledCatalogue.parseTables(list)
            val size = InstalledCatalogue.tables.size
            // Rows from a previous call are removed before the rows in this call's list are
            // parsed.
            BuiltInCatalogue.rows.clear()
            for (text in list) {
                val row = runCatching { JSONObject(text) }.getOrNull()
                if (row == null) {
                    Log.w("PlanItASI", "catalogue: a row would not parse; ignored")
                    continue
                }
                if (row.optInt("schema") != 5) {
                    val schema = row.optInt("schema", 0)
                    // Only schemas 1 to 4 are stored here; a missing schema reads as 0 and falls
                    // through to the warning, like any value above 5.
                    if (schema in 1 until 5) {
                        if (row.optInt("schema") == 4 && !RowCompatibility.isReadable(row)) {
                            continue
                        }
                        // Keyed by vendor and product, so a later row for the same device replaces
                        // an earlier one.
                        BuiltInCatalogue.rows[Pair(row.optInt("vendor"), row.optInt("product"))] = row
                        continue
                    }
                    Log.w("PlanItASI", "catalogue: " + row.optString("model") + " is schema " + row.optInt("schema", 0) + ", which this build does not read")
                }
            }
            // Reports the stored built-in rows plus however many tables parseTables returned.
            mapOf("installed" to (BuiltInCatalogue.rows.size + size))
        }
        16 -> (payload as UsbDeviceHandle).let { controlTransferResult ->
            val usbDeviceConnection = controlTransferResult.connection as UsbDeviceConnection
            val buffer = ByteArray(8)
            // The last argument is the transfer timeout in milliseconds; the result is the byte
            // count, or a negative value on failure.
            val read = usbDeviceConnection.controlTransfer(192, 168, 0, 0, buffer, 8, 500)
            var value: Double? = null
            if (read >= 2) {
                val lsb = buffer[0].toInt() and 0xFF
                val msb = buffer[1].toInt() and 0xFF
                // Little-endian, read as signed tenths of a degree: bytes 0xE7 0x00 give 231,
                // which is 23.1, and 0x38 0xFF give 0xFF38, which toShort turns into -200, giving
                // -20.0.
                val tk = lsb or (msb shl 8)
                // 0xF448 marks a missing reading
                if (tk != 0xF448) {
                    value = ((tk.toShort()) / 10.0)
                }
            }
            mapOf("temperatureC" to value)
        }
        17 -> (payload as ProbeClient).let { mHF4uClient ->
            val reentrantLock = mHF4uClient.lock
            var value: Double? = null
            // tryLock never waits: if another reader holds the lock, null is returned straight
            // away, and closed is checked again once the lock is held.
            if (!mHF4uClient.closed.get() && reentrantLock.tryLock()) {
                try {
                    if (!mHF4uClient.closed.get()) {
                        val result = kotlin.runCatching {
                            val client = mHF4uClient.transport
                            val buffer = ByteArray(2)
                            val read = client.controlTransfer(192, 179, 0, 0, buffer, 2, 500)
                            if (read == 2) {
                                val lsb = buffer[0].toInt() and 0xFF
                                val msb = buffer[1].toInt() and 0xFF
                                // 12-bit signed value in sixteenths of a degree
                                val tk = (lsb or (msb shl 8)) ushr 4
                                if (tk != 0) {
                                    // For example, bytes 0x90 0x01 give 0x0190, which is 25 after
                                    // the shift, giving 1.5625; 0xF0 0xFF give 4095, which is -1,
                                    // giving -0.0625.
                                    val v = if (tk >= 2048) tk - 4096 else tk
                                    client.lastTemperatureC = (v / 16.0)
                                }
                            }
                            // A short read or a zero value leaves the previous reading in place,
                            // so the last cached temperature is returned; an exception becomes
                            // null.
                            client.lastTemperatureC
                        }
                        value = result.getOrNull()
                    }
                } finally {
                    reentrantLock.unlock()
                }
            }
            mapOf("temperatureC" to value)
        }
        18 -> (payload as StreamingDeviceClient).let { uei3Client ->
            val cache = uei3Client.temperatureCache
            var value: Double? = null
            if (cache != null) {
                val reader = uei3Client.stream
                // While streaming is active no control transfer is made, and the cached value is
                // returned instead.
                val streaming = reader?.status?.active == true
                var capturedValue: Any? = null
                // Holding the cache's monitor keeps the transfer and the cache update together for
                // anyone else synchronizing on the same cache.
                synchronized(cache) {
                    if (streaming) {
                        capturedValue = cache.lastValue
                    } else {
                        val buffer = ByteArray(2)
                        val ok = kotlin.runCatching {
                            val connection = (cache.device as UsbLink).connection
                            connection.controlTransfer(192, 179, 0, 0, buffer, 2, 500)
                        }.getOrDefault(-1)
                        if (ok != 2) {
                            capturedValue = cache.lastValue
                        } else {
                            val lsb = buffer[0].toInt() and 0xFF
                            val msb = buffer[1].toInt() and 0xFF
                            // 12-bit signed value in sixteenths of a degree
                            val tk = (msb shl 4) or (lsb ushr 4)
                            if (tk != 0) {
                                val v = if (tk > 2047) tk - 4096 else tk
                                cache.lastValue =
                                    ((v / 16.0f) * 10.0f).toInt() / 10.0
                            }
                            capturedValue = cache.lastValue
                        }
                    }
                }
                value = (capturedValue as Double?)
            }
            mapOf("temperatureC" to value)
        }
        19 -> (payload as ProcedureClient).let { j1Client ->
            val profile = j1Client.profile
            val runner = j1Client.runner
            val lock = j1Client.lock
            val closed = j1Client.closed
            var value: Any? = null
            if (!closed.get() &&
                profile.definition.getJSONObject("procedures").has("temperature")) {
                if (lock.tryLock()) {
                    try {
                        if (!closed.get()) {
                            // Reading "timed" as 1.0 means a timed run is in progress; without the
                            // temperatureWhileTimed option, no procedure is started and
                            // readTemperature is used instead.
                            val timed = runner.state.toMap()["timed"] as Double?
                            if (timed == 1.0 &&
                                !profile.options.optBoolean("temperatureWhileTimed", false)) {
                                value = ProcedureClient.readTemperature(j1Client)
                            } else {
                                // readTemperature is called only when runProcedure returns null;
                                // otherwise value stays null.
                                val tempProc = runner.runProcedure("temperature")
                                if (tempProc == null) {
                                    value = ProcedureClient.readTemperature(j1Client)
                                }
                            }
                        }
                    } finally {
                        lock.unlock()
                    }
                }
            }
            mapOf("temperatureC" to value)
        }
        20 -> (payload as RegisterClient).let { v2Client ->
            val talker = v2Client.settings
            var value: Double? = null
            if ((talker as RegisterSettings).temperatureMode == 1) {
                val connection = v2Client.connection as UsbDeviceConnection
                val buffer = ByteArray(2)
                // At most two attempts: a failed register write or a short read stops at once, and
                // a zero reading waits 20 ms before the single retry.
                for (attempt in 0 until 2) {
                    if (!RegisterIo.writeRegister(connection, 24576, 0)) break
                    if (connection.controlTransfer(192, 10, 0, 24576, buffer, 2, 500) != 2) break
                    val lsb = buffer[0].toInt() and 0xFF
                    val msb = buffer[1].toInt() and 0xFF
                    // Here the first byte is the high byte: 0x00 0xE7 gives 231, which is 23.1.
                    val tk = msb or (lsb shl 8)
                    if (tk != 0) {
                        value = ((tk.toShort()) / 10.0)
                        break
                    }
                    Thread.sleep(20L)
                }
            }
            mapOf("temperatureC" to value)
        }
        // Returns the holder's latest reading as stored.
        21 -> (payload as ReadingHolder).latest
        22 -> {
            (payload as DeviceSession).shutdown()
            null
        }
        23 -> (payload as AdsbReceiver).let { rtlSdrClient ->
            var idleMs: Long
            do {
                // Sleeps before every check, so it blocks for at least 15 s, and keeps looping
                // while activity keeps lastActivityMs within 90 s.
                Thread.sleep(15_000L)
                idleMs = System.currentTimeMillis() - rtlSdrClient.lastActivityMs
            } while (idleMs <= 90_000L)
            // The reader is stopped and cleared under readerLock, so a reader already cleared
            // elsewhere is skipped without error.
            synchronized(rtlSdrClient.readerLock) {
                val reader = rtlSdrClient.reader
                if (reader != null) {
                    Log.i("RtlSdrAdsb", "watchdog stopping RTL-SDR reader idle for ${idleMs}ms")
                    reader.stop()
                    rtlSdrClient.reader = null
                }
            }
            Unit
        }
        24 -> (payload as GnssNmeaListener).let { gnssNmeaListener ->
            if (gnssNmeaListener.active) {
                val worker = gnssNmeaListener.worker
                worker?.start()
            }
            Unit
        }
        25 -> (payload as InAppUpdateClient).let { inAppUpdateClient ->
            val manager = inAppUpdateClient.updateManager
            // With no update manager the branch does nothing.
            if (manager != null) {
                val play = manager.service
                val pkg = manager.context.packageName
                val binding = play.connection
                if (binding == null) {
                    val logger = UpdateService.logger
                    val args = arrayOf<Any>(-9)
                    // Level 6 is Log.ERROR, so the message is formatted only when error logging is
                    // enabled for the PlayCore tag.
                    if (Log.isLoggable("PlayCore", 6)) {
                        Log.e("PlayCore", PlayLogger.format(logger.prefix, "onError(%d)", args))
                    }
                    TaskResults.failed(InstallError(-9))
                } else {
                    UpdateService.logger.info("completeUpdate(%s)", pkg)
                    val source = TaskSource()
                    val call = UpdateCall(play, source, source, pkg, 1)
                    // The first call is wrapped in a second one bound to the connection, then
                    // posted to that connection's handler thread.
                    val post = UpdateCall(binding, source, source, call, 2)
                    binding.handler().post(post)
                }
            }
            Unit
        }
        26 -> (payload as AutostartPrompt).let { dontKillMyAppDetector ->
            if (dontKillMyAppDetector.host != null && dontKillMyAppDetector.shouldPrompt()) {
                dontKillMyAppDetector.prompt()
            }
            Unit
        }
        27 -> (payload as FieldBinding).let { editText ->
            val resultState = editText.state
            // True when the state is inactive or has already completed.
            !resultState.isActive() || resultState.isComplete()
        }
        28 -> (payload as SharePlugin).let { channelMappedImageMaskValueAdapter ->
            val weeklyQuantityUnit = channelMappedImageMaskValueAdapter.activity as Activity?
            val context = weeklyQuantityUnit ?: channelMappedImageMaskValueAdapter.context as Context
            // For example, package "com.example.app" gives
            // "com.example.app.flutter.share_provider".
            context.packageName + ".flutter.share_provider"
        }
        else -> (payload as DatabaseFactory).create(":memory:")
    }
}
