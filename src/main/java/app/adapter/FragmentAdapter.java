/*
 * Supplies ViewPager2 pages from two parallel lists, the fragments and their titles, which
 * addFragment fills together so index i in one matches index i in the other. The page count is the
 * number of fragments added. createFragment returns the stored instance instead of building a new
 * one, and getTitle and getFragment read the lists by position.
 */
package app.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class FragmentAdapter extends FragmentStateAdapter {

    private final List<Fragment> fragments;
    private final List<String> titles;

    public FragmentAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
        super(fragmentManager, lifecycle);
        Intrinsics.checkNotNullParameter(fragmentManager, "manager");
        Intrinsics.checkNotNullParameter(lifecycle, "lifecycle");
        this.fragments = new ArrayList<Fragment>();
        this.titles = new ArrayList<String>();
    }

    @Override
    public int getItemCount() {
        return this.fragments.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int i) {
        // Returns the stored fragment itself. i must be below getItemCount().
        return this.fragments.get(i);
    }

    public final void addFragment(@NonNull Fragment fragment, @NonNull String title){
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Intrinsics.checkNotNullParameter(title, "title");
        // Both lists grow in the same call, so a title always sits at the same position as its
        // fragment.
        this.fragments.add(fragment);
        this.titles.add(title);
    }

    public final String getTitle(int position) {
        return this.titles.get(position);
    }

    public final Fragment getFragment(int position) {
        return this.fragments.get(position);
    }
}
