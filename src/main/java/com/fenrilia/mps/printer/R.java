package com.fenrilia.mps.printer;

public final class R {
    private R() {
    }

    public static final class xml {

        public static int device_filter = 2131099648;
        private xml() { }
    }
}
