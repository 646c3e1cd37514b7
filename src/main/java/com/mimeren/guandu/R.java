package com.mimeren.guandu;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app=0x7f020000;
        public static final int sfonlie_splash_image_0=0x7f020001;
    }
    public static final class layout {
        public static final int input=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app=0x7f040000;
        public static final int app1=0x7f040001;
        public static final int app_name=0x7f040002;
        public static final int OK=0x7f040003;
        public static final int cancel=0x7f040004;
    }
}
