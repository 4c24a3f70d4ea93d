/*
 * Hosts a two-page ViewPager titled "Amigos" and "Solicitudes", with a sliding tab strip above it.
 * onCreateView inflates the layout, gives the pager a FriendsTabsAdapter built from the titles and
 * count, then styles the tab strip and links it to the pager. Any failure during this setup is
 * logged and shown as a toast, and whatever view was built is still returned.
 */
package com.garnezo.burgerking.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.garnezo.burgerking.R;
import com.garnezo.burgerking.adapters.FriendsTabsAdapter;
import com.garnezo.burgerking.view.SlidingTabLayout;

public class AmigosTabFragment extends Fragment {
    private View rootView;
    FriendsTabsAdapter tabAdapter;
    ViewPager viewPager;
    SlidingTabLayout slidingTabLayout;
    /**
     * TabTitles and TabCount describe the same two pages and go to the adapter together, so adding
     * a tab means changing both.
     */
    private CharSequence TabTitles[] = {"Amigos", "Solicitudes"};
    private int TabCount = 2;

    public static AmigosTabFragment newInstance() {
        AmigosTabFragment fragment = new AmigosTabFragment();
        return fragment;
    }

    public AmigosTabFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_amigos_tab, container, false);
            slidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.tab_friend);
            // The adapter takes this fragment's child fragment manager, so the pages belong to this
            // fragment and are restored and removed with it.
            tabAdapter = new FriendsTabsAdapter(getChildFragmentManager(), TabTitles, TabCount);
            viewPager = (ViewPager) rootView.findViewById(R.id.ViewPager_Friends);
            viewPager.setAdapter(tabAdapter);

            // Every tab gets the same indicator color whatever its position, and the color
            // resource is looked up again on each call.
            slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                @Override
                public int getIndicatorColor(int position) {
                    return getResources().getColor(R.color.material_deep_orange_800);
                }
            });
            // Tabs share the strip's width evenly; this is set before setViewPager links the strip
            // to a pager that already has its adapter.
            slidingTabLayout.setDistributeEvenly(true);
            slidingTabLayout.setViewPager(viewPager);
        } catch (Exception e){
            e.printStackTrace();
            // Any exception, such as a view of the wrong type in the layout, ends setup at that
            // step; the toast shows its message and the partly configured rootView is returned.
            Toast.makeText(getActivity(), "error " + e.getMessage(),Toast.LENGTH_SHORT).show();
        }
        return rootView;
    }
}
