/*
 * Drives a recording session. start builds the session and snapshots stream volumes, audio mode
 * and speakerphone state into the shared AudioState. It then either runs the start gate at once or
 * first tries to route input to a Bluetooth device, registering a receiver and a device callback
 * and arming a 2.5 s timeout. On each early exit of that path it marks the receiver done and
 * finishes the timeout instead of running the gate here. pendingSession is the state that start,
 * stop and resume share; setState mirrors session state into a store and posts changes to the main
 * thread.
 */
package app.audio

import android.content.Context
import android.os.Build
import android.os.Handler
import app.actions.Dispatch
import app.dispatch.CameraErrorEvent
import app.dispatch.FinishCallback
import app.dispatch.LambdaDispatcher
import app.dispatch2.PostedTask
import app.dispatch2.RequestDispatchAdapter
import app.gates.StopCallback
import app.holders.StateHolder
import app.listeners.ListenerCall
import app.main.MainDispatch
import app.routing.AudioRouting
import app.scheduling.DelayedTask
import app.sco.ScoDeviceCallback
import app.sco.ScoReceiver
import app.sco.ScoTimeout
import app.session.SessionConfig
import app.session.SessionState
import app.source.EventSource
import app.state.StateContainer
import app.util.BluetoothTypeCheck
import app.volume.AudioState

/** Owns the recording lifecycle for one session: saves the audio state, routes input over Bluetooth SCO when asked, resumes and stops it. */
class BluetoothScoRouter(
    val hostContext: CameraErrorEvent,
    val sessionFactory: LambdaDispatcher,
    val stateHolder: StateContainer,
    val handlerHolder: RequestDispatchAdapter,
) {
    /**
     * start sets this, replacing any earlier value, and stop clears it; resume acts only on it.
     */
    var pendingSession: ActiveSession? = null

    fun start(config: SessionConfig, listener: ListenerCall) {
        val session = ActiveSession(sessionFactory.invoke(config) as EventSource, config)
        pendingSession = session
        val gate = StopCallback(this, session, listener, 2)
        val uSessionAudioManagerHolder = hostContext.service as AudioState
        val audioManager = uSessionAudioManagerHolder.audioManager
        // Clearing first keeps volumes from an earlier session out of the snapshot; the loop then
        // reads exactly seven entries from AudioState.streamTypes.
        uSessionAudioManagerHolder.volumes.clear()
        for (i in 0 until 7) {
            val stream = AudioState.streamTypes[i]
            uSessionAudioManagerHolder.volumes[stream] = audioManager.getStreamVolume(stream)
        }
        uSessionAudioManagerHolder.savedMode = audioManager.mode
        uSessionAudioManagerHolder.savedSpeaker = audioManager.isSpeakerphoneOn
        val uAudioRouterEngine = hostContext.peer as CameraErrorEvent
        val dispatch = Dispatch(gate, 9)
        val handler = uAudioRouterEngine.service as Handler

        // Without a Bluetooth request the gate runs at once, and no receiver or timeout is
        // created.
        if (!config.bluetoothSco) {
            dispatch.invoke()
            return
        }
        val preferredDevice = config.audioDevice
        // A chosen device that is not Bluetooth wins: the engine's release is called and the gate
        // runs without SCO.
        if (preferredDevice != null && !BluetoothTypeCheck.isBluetooth(preferredDevice.type)) {
            uAudioRouterEngine.release()
            dispatch.invoke()
            return
        }
        // With a receiver already stored on the engine, the gate runs now and a second receiver is
        // not registered.
        if (uAudioRouterEngine.peer as ScoReceiver? != null) {
            dispatch.invoke()
            return
        }

        val scoTimeout = ScoTimeout(uAudioRouterEngine, dispatch)
        // The timeout is posted on the engine's handler before any device checks and holds the
        // dispatch; every later exit hands over to it through finish instead of calling the gate
        // here.
        handler.postDelayed(scoTimeout.task as DelayedTask, 2500L)
        val scoReceiver = ScoReceiver(uAudioRouterEngine.context as Context, handler)
        uAudioRouterEngine.peer = scoReceiver
        scoReceiver.context.registerReceiver(
            scoReceiver, scoReceiver.filter, null as String?, scoReceiver.handler as Handler?)
        scoReceiver.registered = true
        scoReceiver.timeout = scoTimeout
        val scoDeviceCallback = ScoDeviceCallback(scoReceiver)
        scoReceiver.deviceCallback = scoDeviceCallback
        val scoAudioManager = scoReceiver.audioManager
        scoAudioManager.registerAudioDeviceCallback(scoDeviceCallback, scoReceiver.handler)
        // Input devices (1 = GET_DEVICES_INPUTS), skipping telephony (18), remote submix (25) and echo reference (28).
        val bluetoothInputs = scoAudioManager.getDevices(1)
            .asList().filter {
                it.isSource &&
                    it.type !in intArrayOf(18, 25, 28)
            }
        scoReceiver.devices.addAll(bluetoothInputs)
        // Each of the next three exits sets done and calls finish: when there are no input
        // devices, when none of them is Bluetooth, or when SCO is not available off-call.
        if (scoReceiver.devices.isEmpty()) {
            scoReceiver.done = true
            scoTimeout.finish()
            return
        }
        if (!scoReceiver.devices.any { BluetoothTypeCheck.isBluetooth(it.type) }) {
            scoReceiver.done = true
            scoTimeout.finish()
            return
        }
        if (!scoAudioManager.isBluetoothScoAvailableOffCall) {
            scoReceiver.done = true
            scoTimeout.finish()
            return
        }
        // From API 31, routing goes through setCommunicationDevice and finishes right away; older
        // releases fall through to the SCO calls below.
        if (Build.VERSION.SDK_INT >= 31) {
            // Prefer a BLE headset (26), else a Bluetooth SCO device (7).
            val communicationDevices = scoAudioManager.availableCommunicationDevices
            val bluetoothDevice = communicationDevices
                .firstOrNull { it.type == 26 }
                ?: communicationDevices.firstOrNull { it.type == 7 }
            if (bluetoothDevice == null) {
                scoReceiver.done = true
                scoTimeout.finish()
                return
            }
            AudioRouting.setCommunicationDevice(scoAudioManager, bluetoothDevice)
            scoReceiver.done = true
            scoTimeout.finish()
            return
        }
        if (scoAudioManager.isBluetoothScoOn) {
            scoReceiver.done = true
            scoTimeout.finish()
            return
        }
        // This is the only path where start returns without finishing the timeout, which leaves
        // the receiver, the device callback and the posted timeout to complete routing.
        scoAudioManager.startBluetoothSco()
    }

    fun stop(callback: (Any?) -> Any?, releaseRoute: Boolean) {
        val pending = pendingSession
        if (pending != null) {
            pendingSession = null
            // pendingSession is cleared before the source finishes, so resume or another stop
            // during shutdown finds no session; the flag is true when the session was not already
            // in STOP.
            finishSession(
                pending,
                releaseRoute,
                null,
                StopAction(callback, pending.state != SessionState.STOP, pending),
            )
        } else {
            // With no session the callback still runs, with null.
            callback.invoke(null)
        }
    }

    fun setState(session: ActiveSession, state: SessionState) {
        // Both the session and the shared store are compared first, so repeated calls with the
        // same state post nothing to the main thread.
        if (session.state != state) {
            session.state = state
            val store = (stateHolder.owner as StateHolder).stateStore
            if (store.state != state) {
                store.state = state
                MainDispatch.post(PostedTask(store, state, 12))
            }
        }
    }

    fun resume() {
        val session = pendingSession
        if (session != null && session.state == SessionState.PAUSE) {
            // A paused session moves to RECORD and announces its start only when the source
            // reports that resuming succeeded; otherwise its state stays as it was.
            if (session.source.resume()) {
                hostContext.notifyStart(session.config)
                setState(session, SessionState.RECORD)
            }
        }
    }

    fun finishSession(
        session: ActiveSession,
        releaseRoute: Boolean = false,
        error: Throwable? = null,
        onFinished: () -> Any?,
    ) {
        // The FinishCallback carries this router, the session, the error and onFinished, so
        // completion handling happens when the source calls back, not when this method returns.
        session.source.finish(releaseRoute, FinishCallback(this, session, onFinished, error, 1))
    }
}
