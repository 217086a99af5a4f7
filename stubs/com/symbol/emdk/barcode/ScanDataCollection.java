/*
 * Stand-in for the Zebra EMDK (com.symbol.emdk), a hardware scanner SDK that no registry serves.
 * Only the members that com.norvolin.base.emdk calls, written from those callers.
 * No scans are made here: a run or test plays the scanner by building a collection and handing it
 * to the app's Scanner.DataListener.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;

public class ScanDataCollection {

    public enum LabelType { CODE128, CODE39, EAN13, QRCODE }

    public static class ScanData {
        private final String data;
        private final LabelType labelType;
        private final String timeStamp;

        public ScanData(String data, LabelType labelType, String timeStamp) {
            this.data = data;
            this.labelType = labelType;
            this.timeStamp = timeStamp;
        }

        public String getData() {
            return data;
        }

        public LabelType getLabelType() {
            return labelType;
        }

        public String getTimeStamp() {
            return timeStamp;
        }
    }

    private final ArrayList<ScanData> scanData = new ArrayList<>();

    /** The reads of this collection; add to it to build one. */
    public ArrayList<ScanData> getScanData() {
        return scanData;
    }
}
