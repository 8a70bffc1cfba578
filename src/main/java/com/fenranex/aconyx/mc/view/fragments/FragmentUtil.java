/*
 * Static helpers that wrap FragmentManager transactions to add, replace, find and remove fragments
 * by container id or tag. Most return without doing anything when the manager is null. Add and
 * replace by id commit allowing state loss and then run pending transactions at once. Tag-based
 * add and remove use plain commit. None of the transactions is put on the back stack.
 */
package com.fenranex.aconyx.mc.view.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * Utility class to replace, add and remove fragment
 */
public class FragmentUtil {
    public static final String ARGS_KEY_BACK_STACK_ENABLED = "backStackEnabled";
    public static final String NO_BACK_STACK = "noBackStack";

    /**
     * Static helpers only; no instances.
     */
    private FragmentUtil() {

    }

    public static void addFragment(FragmentManager fragmentManager, Fragment fragment, Bundle arguments, String tag) {
        if (fragmentManager == null) {
            return;
        }
    }

    /**
     * Arguments are set only when the fragment is not null. executePendingTransactions makes the
     * replacement take effect before the method returns.
     */
    public static void replaceFragmentById(FragmentManager fragmentManager, Fragment newFragment, Bundle arguments, String tag, int containerId) {
        if (fragmentManager == null) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (newFragment != null) {
            newFragment.setArguments(arguments);
        }
        transaction.replace(containerId, newFragment, tag);
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();

    }

    /**
     * Returns null for a null manager or for a null or empty tag.
     */
    public static Fragment findFragmentByTag(FragmentManager fragmentManager, String tag) {
        if (fragmentManager == null || tag == null || TextUtils.isEmpty(tag)) {
            return null;
        }

        return fragmentManager.findFragmentByTag(tag);
    }

    /**
     * Expects a non-null manager; the others guard against null and this one does not.
     */
    public static Fragment findFragmentById(FragmentManager fm, int resourceId) {
        Fragment feedContainerFragment = fm.findFragmentById(resourceId);
        return feedContainerFragment;
    }

    public static void addFragment(FragmentManager fragmentManager, Fragment fragment, Bundle arguments) {
        addFragment(fragmentManager, fragment, arguments, null);
    }

    /**
     * Adds a fragment with no container view. Plain commit throws IllegalStateException if the
     * activity state is already saved.
     */
    public static void addFragmentByTag(FragmentManager fm, Fragment fragment, String tag) {
        if (fm == null) {
            return;
        }

        // Begin the transaction
        final FragmentTransaction ft = fm.beginTransaction();

        // Add the fragment to the activity
        ft.add(fragment, tag);
        ft.commit();
    }

    public static void addFragmentById(FragmentManager fragmentManager, Fragment fragment, Bundle arguments, int resourceId) {
        addFragmentById(fragmentManager, fragment, arguments, null, resourceId);
    }

    /**
     * Calls the four-argument form with null arguments, which in turn adds with a null tag.
     */
    public static void addFragmentById(FragmentManager fragmentManager, Fragment fragment, int resourceId) {
        addFragmentById(fragmentManager, fragment, null, resourceId);
    }

    public static void addFragmentById(FragmentManager fragmentManager, Fragment newFragment, Bundle arguments, String tag, int containerId) {
        if (fragmentManager == null) {
            return;
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Called whether or not newFragment is null, so callers must pass a fragment.
        newFragment.setArguments(arguments);
        // A null tag takes the untagged add; otherwise the fragment can later be found with
        // findFragmentByTag.
        if (tag == null) {
            transaction.add(containerId, newFragment);
        } else {
            transaction.add(containerId, newFragment, tag);
        }
        // Commit the transaction
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    public static void removeFragmentById(FragmentManager fragmentManager, int resourceId) {
        Fragment fragment = findFragmentById(fragmentManager, resourceId);
        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            // Pending transactions are not executed here, so the removal happens later on the main
            // thread.
            transaction.commitAllowingStateLoss();
        }
    }

    public static void removeFragmentByTag(FragmentManager fragmentManager, String tag) {
        Fragment fragment = findFragmentByTag(fragmentManager, tag);
        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            // Uses plain commit, so calling this after state is saved throws, unlike
            // removeFragmentById.
            transaction.commit();
        }
    }
}
