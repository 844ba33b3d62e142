package ru.pelraro.util.log;

public final class R {
    public static final class attr {
        public static final int closedSlideVisibilityOffset = 0x7f0101a9;

        public static final int multipleClosedSlideVisibilityOffset = 0x7f0101aa;

        public static final int shadow = 0x7f0101ab;

        public static final int shadowRight = 0x7f0101ac;

        public static final int rightOverScrollInFling = 0x7f0101ad;

        public static final int leftOverScrollInFling = 0x7f0101ae;

        public static final int lastSlideTransition = 0x7f0101af;

        public static final int drawShadowForLastSlide = 0x7f0101b0;

        public static final int drawShadowForFirstSlide = 0x7f0101b1;

        public static final int touchExtension = 0x7f0101b2;
    }

    public static final class styleable {
        /**
         * Attribute ids of SlideStackView, indexed by the SlideStackView_* constants.
         */
        public static final int[] SlideStackView = {
                0x7f0101a9, 0x7f0101aa, 0x7f0101ab, 0x7f0101ac,
                0x7f0101ad, 0x7f0101ae, 0x7f0101af, 0x7f0101b0,
                0x7f0101b1, 0x7f0101b2
        };
        public static final int SlideStackView_closedSlideVisibilityOffset = 0;
        public static final int SlideStackView_multipleClosedSlideVisibilityOffset = 1;
        public static final int SlideStackView_shadow = 2;
        public static final int SlideStackView_shadowRight = 3;
        public static final int SlideStackView_rightOverScrollInFling = 4;
        public static final int SlideStackView_leftOverScrollInFling = 5;
        public static final int SlideStackView_lastSlideTransition = 6;
        public static final int SlideStackView_drawShadowForLastSlide = 7;
        public static final int SlideStackView_drawShadowForFirstSlide = 8;
        public static final int SlideStackView_touchExtension = 9;
    }

    public static final class id {
        public static final int slide_stack_view_info = 0x7f0e0039;

    }


}
