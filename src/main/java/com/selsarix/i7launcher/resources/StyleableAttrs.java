package com.selsarix.i7launcher.resources;

import com.selsarix.i7launcher.R;

/** Stands in for the generated R.styleable arrays of the custom views: each holds the view's one attribute. */
public class StyleableAttrs {

    public static final int[] CustomCheckBoxPrefs = {R.attr.checkedColor};

    public static final int[] SquareGridLayout = {R.attr.sidePadding};

    public static final int[] SquareImageViewS = {R.attr.sidePadding};
}
