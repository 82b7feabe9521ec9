package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int coordinatorLayoutStyle = 0x7f030112;
        public static int keylines = 0x7f030220;
        public static int layout_anchor = 0x7f03022b;
        public static int layout_anchorGravity = 0x7f03022c;
        public static int layout_behavior = 0x7f03022d;
        public static int layout_dodgeInsetEdges = 0x7f03025a;
        public static int layout_insetEdge = 0x7f030263;
        public static int layout_keyline = 0x7f030264;
        public static int statusBarBackground = 0x7f03038c;

        private attr() {
        }
    }

    public static final class id {
        public static int bottom = 0x7f080059;
        public static int end = 0x7f0800a0;
        public static int left = 0x7f0800d5;
        public static int none = 0x7f080123;
        public static int right = 0x7f080142;
        public static int start = 0x7f080184;
        public static int top = 0x7f0801b2;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 0x7f110457;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CoordinatorLayout = {0x7f030220, 0x7f03038c};
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0x00000000;
        public static int CoordinatorLayout_Layout_layout_anchor = 0x00000001;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 0x00000002;
        public static int CoordinatorLayout_Layout_layout_behavior = 0x00000003;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 0x00000004;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 0x00000005;
        public static int CoordinatorLayout_Layout_layout_keyline = 0x00000006;
        public static int CoordinatorLayout_keylines = 0x00000000;
        public static int CoordinatorLayout_statusBarBackground = 0x00000001;
        public static int[] CoordinatorLayout_Layout = {
                0x010100b3, 0x7f03022b, 0x7f03022c, 0x7f03022d,
                0x7f03025a, 0x7f030263, 0x7f030264
        };

        private styleable() {
        }
    }
}
