package com.dalrolio.common.utils;

import android.text.TextUtils;

public class ColorStringMaker {

    /**
     * The offer text as HTML, the parts written in square brackets coloured green;
     * null when there is no text.
     */
    public String getColoredString(String verbage) {
        if (verbage == null || verbage.length() == 0) {
            return null;
        }
        return TextUtils.htmlEncode(verbage).replaceAll("\\[([^\\]]*)\\]",
                "<font color=\"#8CC63F\">$1</font>");
    }
}
