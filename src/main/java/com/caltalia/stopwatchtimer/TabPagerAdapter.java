/*
 * Supplies three tab fragments to a pager: a new StopwatchFragment, TimerFragment or
 * AlarmListFragment for positions 0, 1 and 2. getCount fixes the tab count at three.
 */
package com.caltalia.stopwatchtimer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.caltalia.stopwatchtimer.fragment.AlarmListFragment;
import com.caltalia.stopwatchtimer.fragment.StopwatchFragment;
import com.caltalia.stopwatchtimer.fragment.TimerFragment;

class TabPagerAdapter extends FragmentPagerAdapter {

    TabPagerAdapter(FragmentManager fm, int behavior) {

        super(fm, behavior);
    }

    // fragment shown on the given tab
    @Override
    public Fragment getItem(int position) {

        if (position == 0) {
            return new StopwatchFragment();
        } else if (position == 1) {
            return new TimerFragment();
        } else if (position == 2) {
            return new AlarmListFragment();
        }
        // Any other position falls back to a new TimerFragment rather than returning null.
        return new TimerFragment();
    }

    // number of tabs
    @Override
    public int getCount() {

        // Must match the number of positions handled in getItem.
        return 3;
    }
}
