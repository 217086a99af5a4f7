/*
 * Stand-in for the Zebra EMDK (com.symbol.emdk), a hardware scanner SDK that no registry serves.
 * Only the members that com.norvolin.base.emdk calls, written from those callers.
 */
package com.symbol.emdk;

public class EMDKResults {

    public enum STATUS_CODE { SUCCESS, FAILURE }

    public STATUS_CODE statusCode;

    EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}
