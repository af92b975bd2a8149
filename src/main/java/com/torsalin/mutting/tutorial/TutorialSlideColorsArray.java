/*
 * Resolves each tutorial page's background color in page order, so entry i of the returned array
 * is the color for page i.
 */
package com.torsalin.mutting.tutorial;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * CLASE TutorialSlideColorsArray
 *
 * Esta clase devuelve el color para cada slide.
 */
public class TutorialSlideColorsArray {

    public static Integer[] getPageBackgroundColors(Context context, List<TutorialSlidePage> pages){
        List<Integer> colors = new ArrayList<>();

        for (TutorialSlidePage page : pages) {
            // getBackgroundColor supplies a color resource id, which ContextCompat turns into the
            // actual color value.
            colors.add(ContextCompat.getColor(context, page.getBackgroundColor()));
        }
        return colors.toArray(new Integer[pages.size()]);
    }
}
