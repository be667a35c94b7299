/*
 * Menu screen listing three entries, each pairing a string resource label with a BaseFragment
 * class. Tapping an entry creates a new instance of that class through
 * Utility.createFragmentInstance. If the hosting activity implements INavigationFragmentActivity,
 * it is asked to swap its content to the new fragment, passing the fragment's isHomeFragment
 * result and true. The list is built once in onViewCreated and handed to a static adapter that
 * binds each pair to a row.
 */
package com.draderen.stc.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draderen.stc.R;
import com.draderen.stc.core.BaseFragment;
import com.draderen.stc.core.INavigationFragmentActivity;
import com.draderen.stc.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class NavigationFragment extends BaseFragment {

    private RecyclerView navRecyclerView;
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_navigation,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navRecyclerView = view.findViewById(R.id.nav_recyclerView);
        navRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        List<Pair<Integer,Class<? extends BaseFragment>>> lstNavItems = new ArrayList<>();
        populateNavItems(lstNavItems);
        navRecyclerView.setAdapter(new NavItemsAdapter(lstNavItems));
    }

    /**
     * Insertion order is the display order; each first value is a string resource id used as the
     * row label.
     */
    private void populateNavItems(List<Pair<Integer, Class<? extends BaseFragment>>> lstNavItems) {
        lstNavItems.add(new Pair<>(R.string.home,HomeFragment.class));
        lstNavItems.add(new Pair<>(R.string.paired_devices,PairedDevicesFragment.class));
        lstNavItems.add(new Pair<>(R.string.settings, SettingsFragment.class));
    }

    /**
     * Static nested classes hold no reference to the fragment; the holder reaches the activity
     * through the clicked view's context instead.
     */
    private static class NavItemsAdapter extends RecyclerView.Adapter<NavItemViewHolder> {

        private final List<Pair<Integer, Class<? extends BaseFragment>>> navItems;

        public NavItemsAdapter(List<Pair<Integer,Class<? extends BaseFragment>>> lstNavItems){
            navItems = lstNavItems;
        }

        @Override
        public NavItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_nav_item, parent, false);
            return new NavItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NavItemViewHolder holder, int position) {
            holder.setData(navItems.get(position));
        }

        @Override
        public int getItemCount() {
            return navItems.size();
        }
    }

    private static class NavItemViewHolder extends RecyclerView.ViewHolder {

        private TextView tvNavItemName;
        /**
         * Replaced on every bind and read by the click listener set once in the constructor, so a
         * recycled holder opens the fragment for its current row.
         */
        private Pair<Integer,Class<? extends BaseFragment>> data;

        public NavItemViewHolder(View itemView) {
            super(itemView);

            tvNavItemName = itemView.findViewById(R.id.tvNavItemName);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the context does not implement INavigationFragmentActivity, the tap does
                    // nothing.
                    if(v.getContext() instanceof INavigationFragmentActivity) {
                        INavigationFragmentActivity fragmentActivity = (INavigationFragmentActivity) v.getContext();
                        BaseFragment fragment = Utility.createFragmentInstance(data.second);
                        fragmentActivity.changeContentFragment(fragment,fragment.isHomeFragment(),true);
                    }
                }
            });
        }

        public void setData(Pair<Integer,Class<? extends BaseFragment>> pair){
            this.data = pair;
            // first is an Integer resource id, so this unboxes to the setText overload that looks
            // up the string resource.
            tvNavItemName.setText(data.first);
        }
    }
}
