/*
 * Keeps a stack of BaseFragment pages in one FrameLayout. show adds a page on top and may hide
 * those below, and replaceFramment swaps everything for one page. removeFragment and
 * removeFragmentByName take pages out, show the new top page and let it set its close layout
 * again. The stack is never stored: getFragments reads it from the FragmentManager each time and
 * keeps only added, not-removing BaseFragments in this frame. Commits allow state loss, so a
 * change made after the host saved its state can be lost if the activity is recreated.
 */
package com.pn.sdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pn.sdk.utils.PnLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the SDK pages as fragments stacked in one FrameLayout. Transactions run at once, so
 * getFragmentNum is current right after a show or a remove.
 */
public class SingleFragmentManager {
    private static final String TAG = "PnSDK SingleFragmentManager";

    private final FrameLayout frameLayout;
    private final FragmentManager fragmentManager;

    public SingleFragmentManager(FrameLayout frameLayout, FragmentManager fragmentManager) {
        this.frameLayout = frameLayout;
        this.fragmentManager = fragmentManager;
    }

    /**
     * Adds the page on top of the ones in the frame. With keepBelowVisible false the pages below
     * are hidden; true (the wait page) lets them show through.
     */
    public void show(Class<? extends BaseFragment> clazz, Bundle bundle, boolean keepBelowVisible) {
        PnLog.d(TAG, "show: " + clazz.getName() + " keepBelowVisible: " + keepBelowVisible);
        BaseFragment fragment = newFragment(clazz, bundle);
        if (fragment == null) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!keepBelowVisible) {
            // getFragments cannot list the new fragment yet, since it is not added, so only the
            // existing pages are hidden.
            for (BaseFragment below : getFragments()) {
                transaction.hide(below);
            }
        }
        // Tagged with the class name; removeFragmentByName matches that name but reads it from
        // each fragment's class, not from the tag.
        transaction.add(frameLayout.getId(), fragment, clazz.getName());
        transaction.commitNowAllowingStateLoss();
    }

    /**
     * Replaces every page of the frame with this one.
     */
    public void replaceFramment(Class<? extends BaseFragment> clazz, Bundle bundle) {
        PnLog.d(TAG, "replaceFramment: " + clazz.getName());
        BaseFragment fragment = newFragment(clazz, bundle);
        if (fragment == null) {
            return;
        }
        // replace removes every fragment held in this container id, hidden or not, before adding
        // the new page.
        fragmentManager.beginTransaction()
                .replace(frameLayout.getId(), fragment, clazz.getName())
                .commitNowAllowingStateLoss();
    }

    public void removeFragment(BaseFragment fragment) {
        // A fragment not yet added, or already removed, is ignored, so removing the same page
        // twice does nothing the second time.
        if (fragment == null || !fragment.isAdded()) {
            PnLog.e(TAG, "removeFragment: fragment not added, return!");
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction().remove(fragment);
        // The remove is only queued until the commit, so getFragments still lists this fragment;
        // showTop takes it out by hand to find the page beneath.
        BaseFragment top = showTop(transaction, fragment);
        transaction.commitNowAllowingStateLoss();
        // Runs after the commit, so the top page is already visible when it sets its close layout.
        restoreCloseLayout(top);
    }

    public void removeFragmentByName(String className) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        List<BaseFragment> removed = new ArrayList<>();
        // Every page of that class goes, not just the top one; e.g. two stacked wait pages are
        // both removed.
        for (BaseFragment fragment : getFragments()) {
            if (TextUtils.equals(fragment.getClass().getName(), className)) {
                transaction.remove(fragment);
                removed.add(fragment);
            }
        }
        PnLog.d(TAG, "removeFragmentByName: " + className + " found: " + removed.size());
        // With no match, no transaction is committed and no page is shown.
        if (removed.isEmpty()) {
            return;
        }
        BaseFragment top = showTop(transaction, removed.toArray(new BaseFragment[0]));
        transaction.commitNowAllowingStateLoss();
        restoreCloseLayout(top);
    }

    public int getFragmentNum() {
        return getFragments().size();
    }

    public void finishActivity() {
        Context context = frameLayout.getContext();
        // Unwraps ContextWrapper layers until an Activity is found or the chain ends.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            PnLog.d(TAG, "finishActivity");
            ((Activity) context).finish();
        } else {
            PnLog.e(TAG, "finishActivity: no activity!");
        }
    }

    private BaseFragment newFragment(Class<? extends BaseFragment> clazz, Bundle bundle) {
        try {
            // Needs an accessible no-argument constructor; if it is missing or throws, the error
            // is logged and the caller shows nothing.
            BaseFragment fragment = clazz.getDeclaredConstructor().newInstance();
            fragment.setArguments(bundle);
            // JsApi reads the manager when the fragment makes its view.
            fragment.setSingleFragmentManager(this);
            return fragment;
        } catch (Exception e) {
            PnLog.e(TAG, "newFragment: " + clazz.getName() + " failed: " + e);
            return null;
        }
    }

    /** The pages in the frame, bottom first. */
    private List<BaseFragment> getFragments() {
        List<BaseFragment> list = new ArrayList<>();
        for (Fragment fragment : fragmentManager.getFragments()) {
            // The container id check leaves out fragments the host keeps elsewhere; isRemoving
            // drops pages whose removal is already under way.
            if (fragment instanceof BaseFragment && fragment.getId() == frameLayout.getId()
                    && fragment.isAdded() && !fragment.isRemoving()) {
                list.add((BaseFragment) fragment);
            }
        }
        return list;
    }

    /** Shows the page that is on top once the removed ones are gone, and returns it. */
    private BaseFragment showTop(FragmentTransaction transaction, BaseFragment... removed) {
        List<BaseFragment> rest = getFragments();
        for (BaseFragment fragment : removed) {
            rest.remove(fragment);
        }
        if (rest.isEmpty()) {
            return null;
        }
        // The last page left in the manager's list is the top. E.g. with pages A, B and C,
        // removing C shows B.
        BaseFragment top = rest.get(rest.size() - 1);
        transaction.show(top);
        return top;
    }

    /** The page shown again sets the close layout for itself, not the removed page's. */
    private void restoreCloseLayout(BaseFragment top) {
        if (top == null || top.getPnWebview() == null) {
            return;
        }
        // A page that hides its close button keeps it hidden; any other page works the close
        // layout out again from its current url.
        if (top.isHiddenClose()) {
            top.setShowCloseLayout(false);
        } else {
            top.showCloseBtnLayout(top.getPnWebview().getUrl());
        }
    }
}
