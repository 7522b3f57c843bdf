package app.device2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import holder.StartResult;

import java.util.List;

/**
 * Hands a list to the CaptureSession held in the StartResult. Both index branches do the same
 * thing. While the holder's target is null, the list is dropped. Always returns Unit.
 */
public final class ListCallbackAdapter implements Function1 {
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
        return Unit.INSTANCE;
    }
}
