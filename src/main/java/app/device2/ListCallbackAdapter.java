package app.device2;

import core.UnitValue;
import functions.Condition;
import holder.StartResult;

import java.util.List;

/**
 * Hands a list to the CaptureSession held in the StartResult. Both index branches do the same
 * thing. While the holder's target is null, the list is dropped. Always returns UnitValue.
 */
public final class ListCallbackAdapter implements Condition {
    public final int index;
    public final StartResult holder;

    public ListCallbackAdapter(StartResult start, int index) {
        this.index = index;
        this.holder = start;
    }

    @Override
    public final Object invoke(Object obj) {
        int index = this.index;
        List list = (List) obj;
        switch (index) {
            case 0: {
                CaptureSession session = (CaptureSession) this.holder.target;
                if (session != null) {
                    session.submit(list);
                    break;
                }
                break;
            }
            default: {
                CaptureSession session = (CaptureSession) this.holder.target;
                if (session != null) {
                    session.submit(list);
                    break;
                }
                break;
            }
        }
        return UnitValue.INSTANCE;
    }
}
