/*
 * Stand-in for the Zebra EMDK (com.symbol.emdk), a hardware scanner SDK that no registry serves.
 * Only the members that com.norvolin.base.emdk calls, written from those callers.
 * Holds the decoder switches that the app sets.
 */
package com.symbol.emdk.barcode;

public class ScannerConfig {

    public static class Decoder {
        public boolean enabled;
    }

    public static class DecoderParams {
        public final Decoder ean13 = new Decoder();
        public final Decoder code39 = new Decoder();
        public final Decoder code128 = new Decoder();
    }

    public final DecoderParams decoderParams = new DecoderParams();
}
