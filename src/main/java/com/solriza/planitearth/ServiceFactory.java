/*
 * Supplies a helper bound to the main activity, chosen by kind: 0 gives a DocumentTreeHelper, 1 a
 * PhotoPicker and any other value an RtlSdrAdsbReceiver. Each invoke builds a new instance, so a
 * caller wanting one shared helper must keep the result.
 */
package com.solriza.planitearth;

public final class ServiceFactory implements kotlin.jvm.functions.Function0<Object> {
    public final MainActivity activity;
    public final int kind;

    public ServiceFactory(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
        case 0: {
            MainActivity mainactivity = this.activity;
            return new DocumentTreeHelper(mainactivity);
        }
        case 1: {
            MainActivity mainactivity = this.activity;
            return new PhotoPicker(mainactivity);
        }
        default: {
            MainActivity mainactivity = this.activity;
            return new RtlSdrAdsbReceiver(mainactivity);
        }
        }
    }
}
