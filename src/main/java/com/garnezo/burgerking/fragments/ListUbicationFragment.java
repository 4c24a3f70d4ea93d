/*
 * Shows the store locations held in ApiClient's ubicationList as a fade-in list and opens a detail
 * screen for the tapped one. No request is made here, so the list shows whatever that shared field
 * holds when onActivityCreated runs.
 */
package com.garnezo.burgerking.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.activities.DetailUbicationActivity;
import com.garnezo.burgerking.adapters.StoreAdapter;

public class ListUbicationFragment extends Fragment {
    private View rootView;
    private DynamicListView listView;
    private StoreAdapter adapter;
    private AnimationAdapter listAnimationAdapter;

    public ListUbicationFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_list_ubication, container, false);
            listView = (DynamicListView) rootView.findViewById(R.id.DynamicListView_Ubication);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        //Se carga el ListView
        adapter = new StoreAdapter(getActivity(), R.layout.row_list_ubication, ApiClient.getInstance().ubicationList);
        // The store adapter is wrapped so rows fade in, and the wrapper is given the list view
        // before being set as its adapter.
        listAnimationAdapter = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(adapter);
        listAnimationAdapter.setAbsListView(listView);
        listView.setAdapter(listAnimationAdapter);

        //Establece el evento ClickListener para cada uno de los elementos
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent mIntent = new Intent(getActivity(), DetailUbicationActivity.class);
                // The tapped position indexes ubicationList directly, so it relies on the adapter
                // keeping that list's order; the entry is passed as the "obj_ubication" extra, so
                // its type has to be one that putExtra accepts.
                mIntent.putExtra("obj_ubication", ApiClient.getInstance().ubicationList.get(position));
                startActivity(mIntent);

            }

        });

        // super runs only after the adapter and click listener are in place.
        super.onActivityCreated(savedInstanceState);
    }
}
