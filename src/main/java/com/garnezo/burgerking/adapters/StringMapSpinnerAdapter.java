/*
 * Spinner adapter whose items are string maps; each row, both collapsed and in the drop-down,
 * shows the map's "nombre" value. `getView` and `getDropDownView` both delegate to
 * `createRowView`, and `getRow` returns an item cast to its map type.
 */
package com.garnezo.burgerking.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garnezo.burgerking.R;

import java.util.ArrayList;
import java.util.HashMap;

public class StringMapSpinnerAdapter extends ArrayAdapter{

    private Activity activity;
    private static LayoutInflater inflater = null;
    private ArrayList<HashMap<String, String>> rows;
    private int layoutId;


    /**
     * The list is handed to the superclass and also kept here; `createRowView` reads this copy,
     * while `getRow` goes through the superclass.
     */
    public StringMapSpinnerAdapter(Activity activity, int layoutId, ArrayList<HashMap<String, String>> rows) {
        super(activity, layoutId, rows);

        this.activity = activity;
        this.rows = rows;
        this.layoutId = layoutId;

    }

    @Override
    public Object getItem (int row)
    {
        return getRow(row);
    }

    public HashMap<String, String> getRow (int row)
    {
        return (HashMap<String, String>) super.getItem(row);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Inflar un layout al convertView
        return createRowView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflar un layout al convertView
        return createRowView(position, convertView, parent);

    }


    public View createRowView(int position, View convertView, ViewGroup parent) {


        HashMap<String, String> row = rows.get(position);
        // A fresh view is inflated on every call and the passed `convertView` is ignored, so rows
        // are never recycled; the fixed `row_spinner` layout is used instead of the constructor's
        // `layoutId`.
        convertView = activity.getLayoutInflater().inflate(R.layout.row_spinner, parent, false);
        ((TextView) convertView.findViewById(R.id.TextView_nameSpinner)).setText(row.get("nombre"));
        return convertView;
    }

}
