package io.github.bradavo.capacitor.mediasessionplugin;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_baseline_forward_30_24 = 2131165342;
        public static int ic_baseline_pause_24 = 2131165343;
        public static int ic_baseline_play_arrow_24 = 2131165344;
        public static int ic_baseline_replay_30_24 = 2131165345;
        public static int ic_baseline_skip_next_24 = 2131165346;
        public static int ic_baseline_skip_previous_24 = 2131165347;
        public static int ic_baseline_stop_24 = 2131165348;
        public static int ic_baseline_volume_up_24 = 2131165349;

        private drawable() {
        }
    }
}
