/*
 * Looks up the main screen's drawer, tab bar, pager and navigation views once from the layout
 * root. Callers then reach them through final fields instead of calling findViewById again.
 */
package com.zennolix.antitheft.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.zennolix.antitheft.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

/**
 * The views of R.layout.activity_mainn, written by hand. DataBindingUtil builds it from the
 * layout's root, whose tag names this class.
 */
public class ActivityMainBinding {

    public final DrawerLayout drawerLayout;
    public final ImageView drawerIcon;
    public final TabLayout tabLayout;
    public final ViewPager viewPager;
    public final NavigationView navView;

    public ActivityMainBinding(View root) {
        // The root must be the DrawerLayout itself; any other root view throws ClassCastException
        // here.
        drawerLayout = (DrawerLayout) root;
        // findViewById returns null for an id missing from the layout, and the final field then
        // stays null.
        drawerIcon = root.findViewById(R.id.drawer_icon);
        tabLayout = root.findViewById(R.id.tab_layout);
        viewPager = root.findViewById(R.id.view_pager);
        navView = root.findViewById(R.id.nav_view);
    }
}
