package app.device2;

import kotlin.Unit;
import devices.EventListener;
import kotlin.jvm.functions.Function1;
import holder.StartResult;

import java.util.List;

/**
 * Hands a list to the EventListener held in the StartResult. Both index branches do the same
 * thing. While the holder's target is null, the list is dropped. Always returns Unit.
 */
public final class ListEventAdapter implements Function1 {
    public final int index;
    public final StartResult holder;

    public ListEventAdapter(StartResult start, int i) {
        this.index = i;
        this.holder = start;
    }

    @Override
    public final Object invoke(Object obj) {
        int index = this.index;
        List list = (List) obj;
        switch (index) {
            case 0: {
                EventListener eventListener = (EventListener) this.holder.target;
                if (eventListener != null) {
                    eventListener.onEvents(list);
                    break;
                }
                break;
            }
            default: {
                EventListener eventListener = (EventListener) this.holder.target;
                if (eventListener != null) {
                    eventListener.onEvents(list);
                    break;
                }
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
