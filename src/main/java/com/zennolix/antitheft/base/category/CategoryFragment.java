/*
 * Supplies a fragment with no views of its own, made only through its companion object.
 */
package com.zennolix.antitheft.base.category;

import androidx.fragment.app.Fragment;

/**
 * A page of MainActivity's pager.
 */
public final class CategoryFragment extends Fragment {

    /**
     * The single companion; its private constructor allows no other instance.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Companion() {
        }

        public CategoryFragment getCategoryFragment() {
            return new CategoryFragment();
        }
    }
}
