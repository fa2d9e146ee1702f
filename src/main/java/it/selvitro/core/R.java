package it.selvitro.core;

public final class R {
    private R() {}

    public static final class drawable {
        public static int coastline_art = 2130968578;
        public static int plane_marker = 2130968620;
        public static int train_marker = 2130968621;

        private drawable() {}
    }
}
