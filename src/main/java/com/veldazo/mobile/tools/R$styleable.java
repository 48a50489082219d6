/*
 * Holds the GradientTextView attribute ID array, plus the index of each attribute within that
 * array.
 */
package com.veldazo.mobile.tools;

public final class R$styleable {
    public static final int[] GradientTextView = new int[]{2130968780, 2130968858, 2130968859, 2130968860, 2130968861, 2130969085, 2130969099, 2130969100, 2130969101, 2130969102, 2130969211};
    /**
     * Each index is a position in the array above, 0 through 10 for its 11 entries. For example,
     * shadowDx = 7 reads the eighth entry, so reordering the array without renumbering would read
     * the wrong attribute.
     */
    public static final int GradientTextView_custom_typeface = 0;
    public static final int GradientTextView_gradientColorBottom = 1;
    public static final int GradientTextView_gradientColorStart = 2;
    public static final int GradientTextView_gradientColorStop = 3;
    public static final int GradientTextView_gradientColorTop = 4;
    public static final int GradientTextView_reverse_canvas = 5;
    public static final int GradientTextView_shadowColor = 6;
    public static final int GradientTextView_shadowDx = 7;
    public static final int GradientTextView_shadowDy = 8;
    public static final int GradientTextView_shadowRadius = 9;
    public static final int GradientTextView_typeface_extension = 10;
}
