package com.appodeal.sdk;

public final class R {
    private R() {}

    public static final class attr {
        public static final int adAttributionBackgroundColor = 0x7f040025;

        public static final int adAttributionTextColor = 0x7f040026;

        public static final int adAttributionViewId = 0x7f040027;

        public static final int adChoicePosition = 0x7f040028;

        public static final int callToActionTextSizeSp = 0x7f0400b8;

        public static final int callToActionViewId = 0x7f0400b9;

        public static final int descriptionViewId = 0x7f040172;

        public static final int descriptionViewTextSizeSp = 0x7f040173;

        public static final int iconViewId = 0x7f040207;

        public static final int iconViewSizeDp = 0x7f040208;

        public static final int mediaViewId = 0x7f0402c6;

        public static final int ratingViewId = 0x7f040337;

        public static final int titleViewId = 0x7f040419;

        public static final int titleViewTextSizeSp = 0x7f04041a;

        private attr() {}
    }

    public static final class drawable {
        public static final int apd_ad_choice_preview = 0x7f080096;
        public static final int apd_icon_preview = 0x7f08009a;
        public static final int apd_media_preview = 0x7f08009b;

        private drawable() {}
    }

    public static final class id {
        public static final int end_bottom = 0x7f0a0171;
        public static final int end_top = 0x7f0a0176;
        public static final int start_bottom = 0x7f0a0368;
        public static final int start_top = 0x7f0a0369;

        private id() {}
    }

    public static final class styleable {
        public static final int[] NativeAdView = {
                0x7f040027, 0x7f040028, 0x7f0400b9, 0x7f040172,
                0x7f040207, 0x7f0402c6, 0x7f040337, 0x7f040419
        };

        public static final int NativeAdView_adAttributionViewId = 0;

        public static final int NativeAdView_adChoicePosition = 1;

        public static final int NativeAdView_callToActionViewId = 2;

        public static final int NativeAdView_descriptionViewId = 3;

        public static final int NativeAdView_iconViewId = 4;

        public static final int NativeAdView_mediaViewId = 5;

        public static final int NativeAdView_ratingViewId = 6;

        public static final int NativeAdView_titleViewId = 7;

        public static final int[] NativeAdViewTemplate = {
                0x7f040025, 0x7f040026, 0x7f0400b8, 0x7f040173,
                0x7f040208, 0x7f04041a
        };

        public static final int NativeAdViewTemplate_adAttributionBackgroundColor = 0;

        public static final int NativeAdViewTemplate_adAttributionTextColor = 1;

        public static final int NativeAdViewTemplate_callToActionTextSizeSp = 2;

        public static final int NativeAdViewTemplate_descriptionViewTextSizeSp = 3;

        public static final int NativeAdViewTemplate_iconViewSizeDp = 4;

        public static final int NativeAdViewTemplate_titleViewTextSizeSp = 5;

        private styleable() {}
    }
}
