/*
 * Base of terminal response data; each subclass appends its own TLV objects through format.
 */
package com.android.internal.telephony.cat;

import java.io.ByteArrayOutputStream;

/** Data of a terminal response, written as BER-TLV objects after the response header. */
abstract class ResponseData {
    /** Hook for the sandbox's per-object data; pre-instrumented subclasses override it. */
    protected void $$robo$init() {
    }

    /**
     * ByteArrayOutputStream appends, so these bytes land after whatever header buf already holds.
     */
    public abstract void format(ByteArrayOutputStream buf);
}
