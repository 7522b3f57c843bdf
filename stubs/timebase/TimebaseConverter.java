// Stand-in for CameraX's VideoTimebaseConverter: the state that the encoder callback reads and sets.
package timebase;

import encoder.TimebaseSource;
import timing.InputTimebase;

public final class TimebaseConverter {
    public final TimebaseSource timebaseSource;
    public final InputTimebase codecTimebase;
    public final Object inconsistentTimebaseQuirk;
    public InputTimebase detectedTimebase;
    public long uptimeToRealtimeOffsetUs = -1;

    public TimebaseConverter(TimebaseSource timebaseSource, InputTimebase codecTimebase, Object inconsistentTimebaseQuirk) {
        this.timebaseSource = timebaseSource;
        this.codecTimebase = codecTimebase;
        this.inconsistentTimebaseQuirk = inconsistentTimebaseQuirk;
    }
}
