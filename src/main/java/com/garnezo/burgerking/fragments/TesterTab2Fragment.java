/*
 * Fragment whose whole view is the tester_tab_2 layout, with no other state or behaviour.
 */
package com.garnezo.burgerking.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnezo.burgerking.R;

public class TesterTab2Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.tester_tab_2, container, false);
    }
}
