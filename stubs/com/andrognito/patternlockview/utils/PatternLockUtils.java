// Stand-in for the pattern lock view library, which no registry here serves: turns a pattern into its dot ids.
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {

    /**
     * The view argument is ignored; the library reads its dot count from it.
     */
    public static String patternToString(PatternLockView patternLockView,
            List<PatternLockView.Dot> pattern) {
        if (pattern == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            builder.append(dot.getId());
        }
        return builder.toString();
    }
}
