/*
 * Starts and stops a sensor device by sending fixed USB control commands through the
 * ControlTransferAction passed in. start sends initCommands in order, pausing after two of them,
 * and on any failure runs stop and returns an error string. stop sends its own fixed sequence,
 * keeps going past failures, and returns null only if every command and pause succeeded.
 * sendCommand performs each transfer and turns a wrong length or a thrown exception into false.
 */
package app.device2;

import kotlin.collections.CollectionsKt;
import kotlin.Result;
import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.Iterator;
import java.util.List;

public final class SaturnSensor {
    /**
     * Position matters: start pauses after index 1 (176/4/0) and index 2 (176/1/414).
     */
    public static final List initCommands = CollectionsKt.listOf(new ControlRequest[]{
            new ControlRequest(160, 1, 0),
            new ControlRequest(176, 4, 0),
            new ControlRequest(176, 1, 414),
            new ControlRequest(192, 16, 0)});

    public final SaturnDevice device;
    public final long sequenceTimeout;
    public final ControlTransferAction usbTransfer;
    public final Function0 clock;
    public final Function1 delay;

    /**
     * Only the transfer action is supplied by the caller; the clock and delay are created here.
     */
    public SaturnSensor(SaturnDevice device, long sequenceTimeout, ControlTransferAction controlTransferAction) {
        com.mapbox.maps.mapbox_maps.pigeons.A_2 clock = new com.mapbox.maps.mapbox_maps.pigeons.A_2(19);
        DeviceCallbacks delay = new DeviceCallbacks(6);
        this.device = device;
        this.sequenceTimeout = sequenceTimeout;
        this.usbTransfer = controlTransferAction;
        this.clock = clock;
        this.delay = delay;
    }

    public final String start() {
        try {
            final Iterator iterator = initCommands.iterator();
            int step = 0;
            while (true) {
                // current is the zero-based index of the command being sent. Index 0 has no pause,
                // 1 waits 1000, 2 waits 30000, and 3 has no pause, after which hasNext ends the
                // loop with null.
                int current = step;
                if (!iterator.hasNext()) {
                    return null;
                }
                final int next = current + 1;
                final ControlRequest command = (ControlRequest) iterator.next();
                // A rejected command throws so the catch below runs stop; the remaining commands
                // are skipped.
                if (!this.sendCommand(new CommandPacket(command.request, command.value, command.index))) {
                    throw new IllegalStateException("Check failed.");
                }
                // The sensor needs time to settle after the second and third commands.
                if (current == 1) {
                    this.delay.invoke(1000L);
                }
                if (current == 2) {
                    this.delay.invoke(30000L);
                }
                step = next;
            }
        }
        catch (Exception ex) {
            // Also catches exceptions from delay. stop's own message is discarded in favour of the
            // start message.
            this.stop();
            return "Saturn sensor start failed";
        }
    }

    /**
     * The first two commands are each sent even if the other fails, and any failure only flips
     * succeeded.
     */
    public final String stop() {
        boolean succeeded = this.sendCommand(new CommandPacket(192, 0, 1));
        if (!this.sendCommand(new CommandPacket(192, 0, 6))) {
            succeeded = false;
        }
        for (final CommandPacket commandPacket : (List<CommandPacket>) CollectionsKt.listOf(new CommandPacket[]{new CommandPacket(192, 0, 0), new CommandPacket(176, 5, 414), new CommandPacket(176, 5, 0), new CommandPacket(160, 0, 0)})) {
            if (!this.sendCommand(commandPacket)) {
                succeeded = false;
            }
            // After 176/5/414 it waits 1000. A delay that throws counts as failure but does not
            // end the sequence.
            if (commandPacket.request == 176 && commandPacket.index == 414) {
                Object delayResult;
                try {
                    this.delay.invoke(1000L);
                    delayResult = Unit.INSTANCE;
                }
                catch (Throwable t) {
                    delayResult = ResultKt.createFailure(t);
                }
                if (delayResult instanceof Result.Failure) {
                    succeeded = false;
                }
            }
        }
        String s;
        if (succeeded) {
            s = null;
        }
        else {
            s = "Saturn sensor stop failed";
        }
        return s;
    }

    // Succeeds only when the transfer moved exactly the payload length.
    public final boolean sendCommand(final CommandPacket commandPacket) {
        Object result;
        try {
            final ControlTransferAction usbTransfer = this.usbTransfer;
            final int request = commandPacket.request;
            final byte[] payload = commandPacket.payload;
            byte[] array;
            // An empty payload sends a null buffer, so the expected count is 0; a 3-byte payload
            // must report 3.
            if (payload.length == 0) {
                array = null;
            }
            else {
                array = payload;
            }
            final Object invoke = usbTransfer.invoke(Integer.valueOf(64), Integer.valueOf(request), Integer.valueOf(commandPacket.value), Integer.valueOf(commandPacket.index), array, Integer.valueOf(500));
            result = ((Number) invoke).intValue() == payload.length;
        }
        catch (Throwable t) {
            result = ResultKt.createFailure(t);
        }
        // Any Throwable, including a ClassCastException when the action returns a non-Number,
        // becomes false, so callers never see the exception.
        return (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
    }
}
