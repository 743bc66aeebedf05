/*
 * Lists the scale and quality values as boxed Integers. Autoboxing small ints reuses cached
 * objects, so SCALE_FULL and QUALITY_LOWER are one object and == cannot tell them apart; compare
 * by value.
 */
package com.valtarex.kvm.client;

// Values of setVideoQuality: the scale of the picture and the quality of its encoding.
public final class VideoQuality {
    public static final Integer SCALE_FULL = 1;
    public static final Integer SCALE_REDUCED = 2;
    public static final Integer QUALITY_LOWEST = 0;
    public static final Integer QUALITY_LOWER = 1;
    public static final Integer QUALITY_LOW = 2;
    public static final Integer QUALITY_MEDIUM = 3;
    public static final Integer QUALITY_HIGH = 4;
    public static final Integer QUALITY_HIGHER = 5;
    public static final Integer QUALITY_HIGHEST = 6;

    private VideoQuality() {
    }
}
