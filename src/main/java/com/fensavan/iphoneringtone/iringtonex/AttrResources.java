package com.fensavan.iphoneringtone.iringtonex;

/**
 * The styleable attribute arrays the custom views read.
 */
final class AttrResources {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
