/*
 * Abstract base that hands its parent a null Context and exposes one shared default SignatureSpec,
 * built once from fixed numbers and a nested GeometryPatch.
 */
package com.solriza.planitearth;

import android.content.Context;

import base.ContextComponent;

abstract public class AbstractContextBase extends ContextComponent {

    protected AbstractContextBase() {
        // The cast picks the ContextComponent constructor that takes a Context.
        super((Context) null);
    }

    public static final SignatureSpec defaultSettings =
            new SignatureSpec(
                    65280,
                    29020,
                    2,
                    65024,
                    new GeometryPatch(
                            698,
                            2816,
                            512,
                            43,
                            42));
}
