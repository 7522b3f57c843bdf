package app.device2;

import capture.CaptureResult;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

/**
 * Hands a list to release on the ActiveCapture held in the CaptureResult. Both index branches do
 * the same thing. While the target is null, nothing happens. Always returns Unit.
 */
public final class ListResultAdapter implements Function1 {
    public final int index;
    public final CaptureResult holder;

    public ListResultAdapter(CaptureResult result, int i) {
        this.index = i;
        this.holder = result;
    }

    @Override
    public final Object invoke(Object p0) {
        int index = this.index;
        List list = (List) p0;
        switch (index) {
            case 0: {
                ActiveCapture capture = (ActiveCapture) this.holder.target;
                if (capture != null) {
                    capture.release(list);
                    break;
                }
                break;
            }
            default: {
                ActiveCapture capture = (ActiveCapture) this.holder.target;
                if (capture != null) {
                    capture.release(list);
                    break;
                }
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
