/*
 * Routes the back key to fragments. Each public entry takes the fragments of an activity's support
 * manager or of a fragment's child manager and walks them from last to first. The first visible
 * IFragmentBackHandler that returns true stops the walk and makes the result true. False means no
 * fragment took the key.
 */
package com.pn.sdk.fragment.backHandler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * Offers the back key to the visible child fragments that implement IFragmentBackHandler, the
 * topmost first.
 */
public class PnBackHandlerHelper {

    public static boolean handleBackPress(FragmentActivity activity) {
        return handleBackPress(activity.getSupportFragmentManager());
    }

    public static boolean handleBackPress(Fragment fragment) {
        return handleBackPress(fragment.getChildFragmentManager());
    }

    private static boolean handleBackPress(FragmentManager fragmentManager) {
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment child = fragments.get(i);
            if (child != null && child.isVisible() && child instanceof IFragmentBackHandler
                    && ((IFragmentBackHandler) child).onBackPressed()) {
                return true;
            }
        }
        return false;
    }
}
