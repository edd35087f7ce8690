/*
 * Supplies the main screen's tabs. The page count and titles come from the tabs string array.
 * Position 0 and any position past 1 map to MainCategoryFragment, and position 1 maps to
 * CategoryFragment.
 */
package com.zennolix.antitheft.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zennolix.antitheft.R;
import com.zennolix.antitheft.base.category.CategoryFragment;
import com.zennolix.antitheft.base.maincategory.MainCategoryFragment;

public final class MainPagerAdapter extends FragmentPagerAdapter {

    private final String[] titles;

    public MainPagerAdapter(Context context, FragmentManager manager) {
        super(manager);
        titles = context.getResources().getStringArray(R.array.tabs);
    }

    @Override
    public int getCount() {
        // The page count follows the array length. With three titles, for example, the third page
        // falls to the default case and shows MainCategoryFragment again.
        return titles.length;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return MainCategoryFragment.Companion.getFragment();
            case 1:
                return CategoryFragment.Companion.getCategoryFragment();
            default:
                return MainCategoryFragment.Companion.getFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions stay within the array because the pager asks only for indexes below getCount.
        return titles[position];
    }
}
