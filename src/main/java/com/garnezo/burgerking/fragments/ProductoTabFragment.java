package com.garnezo.burgerking.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.garnezo.burgerking.R;
import com.garnezo.burgerking.adapters.MixedProductArrayAdapter;
import com.garnezo.burgerking.model.Categorias;
import com.garnezo.burgerking.model.Productos;

import java.util.ArrayList;

public class ProductoTabFragment extends Fragment {

    /*carga de productos*/
    private ListView listProductos;
    private MixedProductArrayAdapter productosAdapter;
    private ArrayList<Categorias> categorias;
    private ArrayList<Productos> productos;
    private ArrayList<Productos> filteredProductos;
    private int page;
    private TextView tabIdText;

    // Tag para Firebase analytics
    private FirebaseAnalytics analytics;

    // variable de guardado de vista
    private View rootView=null;

    // newInstance constructor para creacion de pestana
    public static ProductoTabFragment newInstance(ArrayList<Categorias> categorias, ArrayList<Productos> productos, int page) {

        // All inputs go through arguments so the tab can be rebuilt after the framework recreates
        // the fragment.
        Bundle args = new Bundle();
        args.putInt("ARG_PAGE", page);
        args.putParcelableArrayList("CATEGORIA", categorias);
        args.putParcelableArrayList("PRODUCTOS", productos);
        ProductoTabFragment fragmentFirst = new ProductoTabFragment();
        fragmentFirst.setArguments(args);

        return fragmentFirst;
    }

    // Store instance variables based on arguments passed
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // page is used directly as an index into categorias, so it must be in the range 0 to
        // categorias.size() minus 1.
        page = getArguments().getInt("ARG_PAGE");

        categorias = getArguments().getParcelableArrayList("CATEGORIA");
        productos = getArguments().getParcelableArrayList("PRODUCTOS");

        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    // Inflate the view for the fragment based on layout XML
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {

            rootView = inflater.inflate(R.layout.fragment_producto_tab, container, false);

            listProductos = (ListView) rootView.findViewById(R.id.ListView_productos);
            tabIdText = (TextView)rootView.findViewById(R.id.TextView_idtab);

            //Instancia de la coleccion que filtraremos
            filteredProductos = new ArrayList<Productos>();

            //Recorremos el listado de categorias y de productos para igualar cuales son los productos para la categoria que se esta dibujando en pantalla
            for(int i = 0;i < productos.size(); i++){

                // Products are matched to the tab by category name, not id; names must match
                // exactly, so for example "Postres" and "postres" do not match.
                if(categorias.get(page).getNombre().contentEquals(productos.get(i).getCategoria())){
                    filteredProductos.add(productos.get(i));
                }
            }


            //llenado del listado de productos
            productosAdapter = new MixedProductArrayAdapter(getActivity(),
                    R.layout.list_item_one_colum, filteredProductos);

            //Asignamos el listado
            listProductos.setAdapter(productosAdapter);

            // The hidden/debug label shows page index and name, for example "2 Bebidas".
            tabIdText.setText(page + " " + categorias.get(page).getNombre());

            //Save analytics data
            Bundle itemBundle = new Bundle();

            // One view_item_list event is logged each time the view is created, so returning to a
            // tab logs it again.
            itemBundle.putString("item_category",categorias.get(page).getNombre());
            analytics.logEvent("view_item_list", itemBundle);

        }catch(Exception ex){
            // Any failure (for example a bad page index) returns a partly built or null view
            // rather than crashing.
            ex.printStackTrace();

        }

        return rootView;
    }

}
