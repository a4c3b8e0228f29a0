/*
 * Serves verse dialog fragments to a view pager in the order they were added. getItem returns them
 * by position and getCount reports how many have been added.
 */
package dbg.de.konapp.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import dbg.de.konapp.dialogs.BibleVerseDialog;

import java.util.ArrayList;

public class BibleVersePagerAdapter extends FragmentStatePagerAdapter {
    ArrayList<BibleVerseDialog> verseFragments = new ArrayList<>();

    public BibleVersePagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    public void addVerseFragment(BibleVerseDialog verseFragment) {
        verseFragments.add(verseFragment);
    }

    /**
     * ArrayList.get throws IndexOutOfBoundsException for a position beyond the fragments added so
     * far.
     */
    @NonNull
    @Override
    public Fragment getItem(int position) {
        return verseFragments.get(position);
    }

    @Override
    public int getCount() {
        return verseFragments.size();
    }

    /**
     * Returning null gives every page no title.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }
}
