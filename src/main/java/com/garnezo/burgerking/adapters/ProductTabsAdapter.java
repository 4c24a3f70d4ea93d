/*
 * Pager adapter with one tab per category, titled with the category's name. Every page is built by
 * `ProductoTabFragment.newInstance` from the full category and product lists plus the page index.
 */
package com.garnezo.burgerking.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.garnezo.burgerking.fragments.ProductoTabFragment;
import com.garnezo.burgerking.model.Categorias;
import com.garnezo.burgerking.model.Productos;

import java.util.ArrayList;

public class ProductTabsAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

    ArrayList<Categorias> categories;
    ArrayList<Productos> products;

    public ProductTabsAdapter(FragmentManager fm, ArrayList<Categorias> categories, ArrayList<Productos> products) {
        super(fm);

        this.categories = categories;
        this.products = products;
    }

    @Override
    public Fragment getItem(int position) {

        // Each fragment receives all categories and products, plus its own index to select what it
        // shows.
        return ProductoTabFragment.newInstance(categories, products, position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position).getNombre();
    }

    @Override
    public int getCount() {
        // The tab count follows the category list's size at the moment it is asked.
        return categories.size();
    }
}
