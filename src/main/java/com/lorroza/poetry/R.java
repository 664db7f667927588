package com.lorroza.poetry;

// Hand-maintained resource IDs.
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int logo = 0x7f010000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f020000;
    }
}
