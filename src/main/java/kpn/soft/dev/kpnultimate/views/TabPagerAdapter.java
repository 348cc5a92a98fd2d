/*
 * Keeps a Tab record per page holding its title, fragment class, fragment instance and whether it
 * has been added to the FragmentManager. addTab must be called for every page before the first
 * showPage. That first call adopts any restored fragments once; every showPage then, in one
 * transaction, adds the missing pages and shows one page while hiding the rest. Tags built from
 * TAG_PREFIX and the index tie each fragment to its place.
 */
package kpn.soft.dev.kpnultimate.views;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;

import java.util.ArrayList;

/**
 * The pages of a ViewPager: a title and a fragment class per tab. Each page's fragment is created
 * once and stays added (hidden when it is not the current page), so switching tabs keeps each
 * page's state. The fragments are tagged by position, so after the activity is recreated the
 * FragmentManager's restored pages are reused instead of added twice.
 */
@SuppressWarnings("deprecation")
public class TabPagerAdapter {
    private static final String TAG_PREFIX = "kpn.soft.dev.kpnultimate.page:";

    private final FragmentManager fragmentManager;
    private final Context context;
    private final ArrayList<Tab> tabs = new ArrayList<>();
    /**
     * Restored fragments are looked up only on the first showPage, since every later page is one
     * this adapter added itself.
     */
    private boolean restoredPagesChecked = false;

    private static class Tab {
        final int titleRes;
        final Class<? extends Fragment> fragmentClass;
        /**
         * Null until showPage creates or adopts one.
         */
        Fragment fragment;
        /**
         * Set once the fragment is in a transaction or was found restored, so a page is never
         * added twice.
         */
        boolean added;

        Tab(int titleRes, Class<? extends Fragment> fragmentClass) {
            this.titleRes = titleRes;
            this.fragmentClass = fragmentClass;
        }
    }

    public TabPagerAdapter(FragmentManager fragmentManager, Context context) {
        this.fragmentManager = fragmentManager;
        this.context = context;
    }

    public void addTab(int titleRes, Class<? extends Fragment> fragmentClass) {
        tabs.add(new Tab(titleRes, fragmentClass));
    }

    public int getCount() {
        return tabs.size();
    }

    public CharSequence getPageTitle(int position) {
        return context.getString(tabs.get(position).titleRes);
    }

    /**
     * Shows the page at position in the container and hides every other page, adding the pages not
     * added yet. Only the shown page's fragment keeps its options menu visible.
     */
    public void showPage(int containerId, int position) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!restoredPagesChecked) {
            restoredPagesChecked = true;
            takeRestoredPages(transaction);
        }
        for (int i = 0; i < tabs.size(); i++) {
            Tab tab = tabs.get(i);
            if (tab.fragment == null)
                tab.fragment = Fragment.instantiate(context, tab.fragmentClass.getName());
            if (!tab.added) {
                transaction.add(containerId, tab.fragment, TAG_PREFIX + i);
                tab.added = true;
            }
            boolean current = i == position;
            // Menu visibility is set directly on the fragment rather than through the transaction,
            // so it changes right away.
            tab.fragment.setMenuVisibility(current);
            if (current)
                transaction.show(tab.fragment);
            else
                transaction.hide(tab.fragment);
        }
        // The pager also restores its current page itself, so a change made after the activity
        // saved its state may be lost without harm.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Reuses the pages the FragmentManager restored after a recreation. A restored page that the
     * tab set no longer has (another class at that place, or a place past the last tab, as when the
     * SSH screen drops its allowed-apps tab) is removed.
     */
    private void takeRestoredPages(FragmentTransaction transaction) {
        // Scans tags upward. A missing tag inside the tab range is skipped, but the first missing
        // tag at or past tabs.size() ends the scan. With three tabs and restored tags 0 to 3, tag
        // 3 is removed and the absence of tag 4 stops the loop.
        for (int i = 0; ; i++) {
            Fragment restored = fragmentManager.findFragmentByTag(TAG_PREFIX + i);
            if (restored == null) {
                if (i >= tabs.size())
                    break;
                continue;
            }
            // Matching on the exact class keeps a page from being reused for a tab that now holds
            // another fragment type.
            if (i < tabs.size() && restored.getClass() == tabs.get(i).fragmentClass) {
                tabs.get(i).fragment = restored;
                tabs.get(i).added = true;
            } else {
                transaction.remove(restored);
            }
        }
    }
}
