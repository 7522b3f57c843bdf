package app.device2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import holder.StartResult;
import logging.ClogClassPublicFields;

import java.util.List;

/**
 * Hands a list to the ClogClassPublicFields logger held in the StartResult. Both index branches do
 * the same thing. While the target is null, the list is dropped. Always returns Unit.
 */
public final class ListChangeAdapter implements Function1 {
    public final int index;
    public final StartResult holder;

    public ListChangeAdapter(StartResult start, int i) {
        this.index = i;
        this.holder = start;
    }

    @Override
    public final Object invoke(Object p0) {
        int index = this.index;
        List list = (List) p0;
        switch (index) {
            case 0: {
                ClogClassPublicFields logger = (ClogClassPublicFields) this.holder.target;
                if (logger != null) {
                    logger.encode(list);
                    break;
                }
                break;
            }
            default: {
                ClogClassPublicFields logger = (ClogClassPublicFields) this.holder.target;
                if (logger != null) {
                    logger.encode(list);
                    break;
                }
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
