package com.garnezo.burgerking.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.nhaarman.listviewanimations.a.a_2;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.garnezo.burgerking.ApiClient;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.activities.DetailUbicationActivity;
import com.garnezo.burgerking.adapters.StoreAdapter;

/**
 * Shows the stores held in ApiClient.ubicationList and opens the detail screen for the row that is
 * tapped.
 */
public class ListUbicationFragment extends Fragment {
    private View rootView;
    private DynamicListView listView;
    private StoreAdapter adapter;
    private a_2 listAnimationAdapter;

    public ListUbicationFragment(){

    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            rootView = inflater.inflate(R.layout.fragment_list_ubication, container, false);
            listView = (DynamicListView) rootView.findViewById(R.id.DynamicListView_Ubication);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void d(Bundle savedInstanceState) {
        //Se carga el ListView
        adapter = new StoreAdapter(j(), R.layout.row_list_ubication, ApiClient.getInstance().ubicationList);
        listAnimationAdapter = new com.nhaarman.listviewanimations.a.a.a(adapter);
        listAnimationAdapter.a(listView);
        listView.setAdapter(listAnimationAdapter);

        //Establece el evento ClickListener para cada uno de los elementos
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent mIntent = new Intent(j(), DetailUbicationActivity.class);
                // The position is used directly as the index into ubicationList, which assumes the
                // adapter shows that list in the same order.
                mIntent.putExtra("obj_ubication", ApiClient.getInstance().ubicationList.get(position));
                a(mIntent);

            }

        });

        super.d(savedInstanceState);
    }
}
