/*
 * Listens for ViewPager page changes but does nothing with any of them, including selection.
 */
package com.zennolix.antitheft.ui.main;

import androidx.viewpager.widget.ViewPager;

public final class PageSelectionListener extends ViewPager.SimpleOnPageChangeListener {
    PageSelectionListener() {}

    @Override
    public void onPageSelected(int position) {
    }
}
