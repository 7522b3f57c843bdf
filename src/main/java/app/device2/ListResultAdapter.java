package app.device2;

import capture.CaptureResult;
import core.UnitValue;
import functions.Condition;

import java.util.List;

/**
 * Hands a list to release on the ActiveCapture held in the CaptureResult. Both index branches do
 * the same thing. While the target is null, nothing happens. Always returns UnitValue.
 */
public final class ListResultAdapter implements Condition {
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
        return UnitValue.INSTANCE;
    }
}
