/*
 * Shows two tabs, a map and a list, inside a FragmentTabHost that this fragment builds in code and
 * returns as its whole view. The tab host creates each tab's page from its class, and this
 * fragment's child fragment manager holds those pages. onCreate sets the action bar title, and
 * onDestroyView drops the host reference. onDetach clears the child manager by reflection, so the
 * next attach starts with a fresh one. The other lifecycle callbacks only log.
 */
package com.garnezo.burgerking.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnezo.burgerking.R;

import java.lang.reflect.Field;

public class Ubication_tab_fragment extends Fragment {

    protected String logTag = Ubication_tab_fragment.class.getSimpleName();

    private Fragment mapFragment = new MapFragment();
    private Fragment listFragment = new ListUbicationFragment();

    /**
     * Holds the current view only, between onCreateView and onDestroyView; it is null outside that
     * span.
     */
    private FragmentTabHost tabHost = null;

    public static Ubication_tab_fragment newInstance ()
    {
        Ubication_tab_fragment fragment = new Ubication_tab_fragment();

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        FragmentTabHost result;
        try {
            tabHost = new FragmentTabHost(getActivity());
            // The child fragment manager keeps the tab pages nested under this fragment, not under
            // the activity.
            tabHost.setup(getActivity(), getChildFragmentManager(), R.layout.ubication_tab_fragment);

            final View indicatorMapa = Ubication_tab_fragment.createTabIndicator(tabHost.getContext(), getString(R.string.Map));
            final View indicatorLista = Ubication_tab_fragment.createTabIndicator(tabHost.getContext(), getString(R.string.List));

            // The host creates MapFragment and ListUbicationFragment from these classes with null
            // arguments, using the tags "mapa" and "lista"; the map tab is added first.
            tabHost.addTab(tabHost.newTabSpec("mapa").setIndicator(indicatorMapa), MapFragment.class, null);
            tabHost.addTab(tabHost.newTabSpec("lista").setIndicator(indicatorLista), ListUbicationFragment.class, null);

            result = tabHost;
        }catch (Exception e) {
            // If setup fails, whatever tabHost holds is returned: the partly built host, or null
            // if its constructor threw.
            result = tabHost;
        }

        return result;
    }

    private static View createTabIndicator(Context context, String text) {
        // Inflated with no parent because the tab widget attaches the indicator view itself.
        final View tabView = LayoutInflater.from(context).inflate(R.layout.row_tab, null);
        TextView title = (TextView) tabView.findViewById(R.id.tabsText);
        title.setText(text);
        return tabView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The cast and the call assume the host is an AppCompatActivity with a support action bar;
        // nothing catches a failure here.
        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.Ubication);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(logTag, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(logTag, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(logTag, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(logTag, "onStop");
    }

    /**
     * After detach, the private child manager field "mChildFragmentManager" is set to null by reflection so a new one
     * is made on the next attach; if that field name changes, the RuntimeException below crashes
     * the app.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Se limpia por reflexion el gestor de fragmentos hijos
        try {
            Field childFragmentManager = android.support.v4.app.Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A later onCreateView always builds a new host, so the old view is not kept.
        tabHost = null;

    }

}
