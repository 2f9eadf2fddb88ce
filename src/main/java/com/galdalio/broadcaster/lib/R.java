package com.galdalio.broadcaster.lib;

public final class R {
    private R() {}
    
    public static final class attr {
        private attr() {}
        public static final int cropToParent = 0x7f0400eb;
        public static final int denominator = 0x7f0400f6;
        public static final int numerator = 0x7f040230;
    }
    
    public static final class styleable {
        private styleable() {}
        public static final int[] SurfaceViewWithAutoAR = 
        {
            0x7f0400eb, 0x7f0400f6, 0x7f040230
        };
        public static final int SurfaceViewWithAutoAR_cropToParent = 0;
        public static final int SurfaceViewWithAutoAR_denominator = 1;
        public static final int SurfaceViewWithAutoAR_numerator = 2;
    }
}
