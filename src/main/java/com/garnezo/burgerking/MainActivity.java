/*
 * The main screen hosts a navigation drawer and a content frame that fragments are swapped into.
 * onCreate reads the stored credentials, builds the drawer items and header, then picks the first
 * content from the "isGetOrder" intent extra. A guest gets a login header at once, while a
 * logged-in user's header and the list adapter wait for a user-info POST request to finish. Drawer
 * taps map each item's type to a fragment through createFragment, and showFragment posts the
 * replacement on a Handler that onCreate creates, so it works only after that point. The action
 * bar cart icon shows a badge count and opens the cart.
 */
package com.garnezo.burgerking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crash.FirebaseCrash;
import com.garnezo.burgerking.activities.AddressActivity;
import com.garnezo.burgerking.activities.Cart;
import com.garnezo.burgerking.activities.LoginActivity;
import com.garnezo.burgerking.activities.PerfilActivity;
import com.garnezo.burgerking.adapters.NavigationDrawerAdapter;
import com.garnezo.burgerking.fragments.AmigosTabFragment;
import com.garnezo.burgerking.fragments.DashboardFragment;
import com.garnezo.burgerking.fragments.GiveBurgerFragment;
import com.garnezo.burgerking.fragments.MyOrdersFragment;
import com.garnezo.burgerking.fragments.OfertFragment;
import com.garnezo.burgerking.fragments.ProductosFragment;
import com.garnezo.burgerking.fragments.Ubication_tab_fragment;
import com.garnezo.burgerking.model.DrawerItem;
import com.garnezo.burgerking.utils.ImageUtils;
import com.garnezo.burgerking.view.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private ListView     drawerList;
    /**
     * Both are set only by createUserHeader, so they stay unset for a guest; being static, they
     * can be reached through the class name.
     */
    public static ImageView userPic;
    public static TextView username;
    private SharedPreferences prefs;
    private Handler handler;


    /**
     * True for 2000 ms after a back press with an empty back stack; a second press in that window
     * leaves the activity.
     */
    boolean backPressedOnce = false;

    private List<DrawerItem> drawerItems;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * The cart menu item's layered icon, set in onCreateOptionsMenu and handed to ApiClient to
     * draw the badge count.
     */
    public static LayerDrawable icon;

    private MessageDialog connectionDialog;
    private ImageLoader imageLoader;
    /**
     * The "blank" defaults are kept when preferences hold no value, and setupDrawerHeader treats a
     * token still equal to "blank" as logged out.
     */
    private String user = "blank";
    private String pass = "blank";
    private String token = "blank";

    /**
     * "1" means guest; fetchUserInfo stores "0" under "user_guest" after a successful user-info
     * response.
     */
    private String USER_GUEST   = "1";
    /**
     * Filled from the "isGetOrder" extra: "0" shows the dashboard, "2" shows the dashboard and
     * opens the cart, any other value ends on the orders list.
     */
    private String Actitvity_to_show  = "0";
    private String message_order = "";

    private String make_order = "0";
    /**
     * title is the current screen title, which the drawer toggle restores on close; appTitle is
     * shown while the drawer is open.
     */
    private CharSequence title;
    private CharSequence appTitle;

    private ActionBar actionBar;

    private SharedPreferences.Editor prefsEditor;
    private String saved_token = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);



        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Both titles start as the activity title; setTitle later replaces only title.
        appTitle = title = getTitle();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // get the list view
        drawerList = (ListView) findViewById(R.id.list_view);

        // Each read falls back to the field's current value, so a missing key leaves "blank" for
        // the credentials and "1" for the guest flag.
        user      = prefs.getString("user", user);
        pass      = prefs.getString("pass", pass);
        token     = prefs.getString("token", token);
        saved_token = prefs.getString("token", saved_token);
        USER_GUEST = prefs.getString("user_guest", USER_GUEST);


        // load shadow
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Used by createUserHeader to load the profile picture.
        imageLoader = ApiClient.getInstance().getImageLoader(getApplicationContext());


        // initialize the items list
        initDrawerItems();



        // Must follow initDrawerItems, since both header paths hand drawerItems to the adapter.
        setupDrawerHeader();

        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.app_name);
        getSupportActionBar().setTitle(R.string.app_name);


        try
        {
            // When the intent has no extras, getStringExtra gives null and the screen
            // to show stays "0".
            if (getIntent().getStringExtra("isGetOrder") != null)
            {
               Actitvity_to_show  = getIntent().getStringExtra("isGetOrder");
            }

            // Without a network the dialog's OK button closes it and finishes the activity, but
            // the rest of onCreate still runs while the dialog is shown.
            ApiClient.getInstance();
            if(!ApiClient.isNetworkAvailable(this)) {
                connectionDialog = new MessageDialog(this).setTitle(R.string.informacion).setMessage(R.string.noConexionRed)
                        .setPositiveButton(R.string.OK, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                connectionDialog.dismiss();
                                finish();
                            }
                        });
                connectionDialog.show();
            }

        }
        catch (Exception iee)
        {
            // Any failure while reading the extra or checking the network falls back to the
            // dashboard.
            Actitvity_to_show   = "0";
        }

        // select item
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        drawerList.setOnItemClickListener(new DrawerItemClickListener());



        // Ties the toolbar's drawer button to the drawer; invalidateOptionsMenu makes the
        // framework call onCreateOptionsMenu again, so the cart badge is refreshed on each open
        // and close.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {


            public void onDrawerClosed(View drawerView) {
                MainActivity.this.getSupportActionBar().setTitle(title);
                invalidateOptionsMenu();
            }


            public void onDrawerOpened(View drawerView) {
                MainActivity.this.getSupportActionBar().setTitle(appTitle);
                invalidateOptionsMenu();
            }

        };


        // Registering the toggle lets its open and close callbacks and its button state follow the
        // drawer.
        drawerLayout.setDrawerListener(drawerToggle);
        // showFragment posts to this Handler, so no fragment may be shown before this line.
        handler = new Handler();


        try
        {
            // Example: extra "2" posts the dashboard and then starts the cart on top; extra "1"
            // takes the last branch, which posts the dashboard and then the orders list, and since
            // the posts run in order the orders list ends up as the content.
            if(Actitvity_to_show.contentEquals("0")){
                showFragment(DashboardFragment.newInstance());
            }else if(Actitvity_to_show.contentEquals("2")){
                showFragment(DashboardFragment.newInstance());
                Intent myIntent = new Intent(this, Cart.class);
                startActivity(myIntent);
                Actitvity_to_show = "0";
            }else{
                Actitvity_to_show = "0";
                showFragment(DashboardFragment.newInstance());
                showFragment(MyOrdersFragment.newInstance());
            }
        }catch (Exception iee)
        {
            iee.printStackTrace();
        }
    }

    /**
     * A token of "blank" or a guest flag of "1" means logged out; a token "abc" with guest flag
     * "0" takes the logged-in path.
     */
    private void setupDrawerHeader() {

        String state = "";

        if (token.contentEquals("blank") || USER_GUEST.contentEquals("1")) {
            state = "UserLogout";
        } else {
            state = "UserLogin";
        }

        View header = null;

        // For a logged-in user, the header and adapter are added when the user-info request
        // answers or fails. Until then the drawer list has no adapter.
        if (state.equals("UserLogin")) {
            // user has logged in.
            try {
                fetchUserInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (state.equals("UserLogout")) {
            // user is not logged in.
            header = createGuestHeader(R.layout.header_navigation_drawer_2, String.valueOf(R.drawable.default_profile), getString(R.string.iniciar_sesion));  // get header view from layout

            // The header occupies list position 0, which is why DrawerItemClickListener subtracts
            // one from the tapped position.
            drawerList.addHeaderView(header); // add the header view to the list
            NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(this, drawerItems, 3);
            drawerList.setAdapter(adapter);
        }
    }

    /**
     * Marks the cached entry under imageUrl as fully expired in the Volley cache so a changed
     * profile picture is fetched again, then inflates the logged-in header and binds its picture,
     * name and settings button.
     */
    private View createUserHeader(int headerResId, String imageUrl, String username) {
        ApiClient.getInstance().getRequestQueue(getApplicationContext()).getCache().invalidate(imageUrl, true);
        View header = getLayoutInflater().inflate(headerResId, drawerList, false);


        userPic      = (ImageView) header.findViewById(R.id.ImageView_perfil);
        this.username     = (TextView) header.findViewById(R.id.TextView_User);
        ImageView settings = (ImageView) header.findViewById(R.id.imageView_settings);
        // The default profile image is shown both while loading and when loading fails.
        this.imageLoader.get(ApiClient.identity(imageUrl), ImageLoader.getImageListener(this.userPic, R.drawable.imagen_perfil_default, R.drawable.imagen_perfil_default));
        this.username.setText(username);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiClient.getInstance();
                // The settings tap acts only with a network; otherwise it does nothing and the
                // drawer stays open.
                if(ApiClient.isNetworkAvailable(MainActivity.this)){
                    Intent i = new Intent(MainActivity.this, PerfilActivity.class);
                    startActivity(i);
                    drawerLayout.closeDrawer(drawerList);
                }
            }
        });

        this.userPic.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            }
        });

        this.username.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            }
        });

        header.findViewById(R.id.ImageView_backgroudDrawer1).setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {


            }
        });

        return header;
    }

    /**
     * Sends the secret key and the stored token as a JSON POST body to ApiClient.userInfoUrl and
     * builds the logged-in drawer header from the answer.
     */
    private void fetchUserInfo() {
        JSONObject userInfoJson = new JSONObject();
        try {
            userInfoJson.put("secret_key",   getString(R.string.apy_key_ws).toString());
            userInfoJson.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        ApiClient.getInstance();
        String url = ApiClient.userInfoUrl;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            public void onResponse(JSONObject response) {
                Log.d("getInfoUser", response.toString());

                try {

                    ApiClient.getInstance();
                    // Each missing key becomes an empty string rather than leaving the previous
                    // value in ApiClient.currentUser.
                    ApiClient.currentUser.setUserId(response.has("id_usuario") ? response.getString("id_usuario") : "");
                    ApiClient.getInstance();
                    ApiClient.currentUser.setUsername(response.has("usuario") ? response.getString("usuario") : "");
                    ApiClient.getInstance();
                    ApiClient.currentUser.setEmail(response.has("correo") ? response.getString("correo") : "");
                    ApiClient.getInstance();
                    ApiClient.currentUser.setName(response.has("nombre") ? response.getString("nombre") : "");
                    ApiClient.getInstance();
                    ApiClient.currentUser.setLastName(response.has("apellido") ? response.getString("apellido") : "");
                    ApiClient.getInstance();
                    ApiClient.currentUser.setImage(response.has("imagen") ? response.getString("imagen") : "");
                    ApiClient.getInstance();
                    ApiClient.currentUser.setResponseCode(response.has("codigo_respuesta") ? response.getString("codigo_respuesta") : "");
                    ApiClient.getInstance();
                    ApiClient.currentUser.setResponseMessage(response.has("mensaje_respuesta") ? response.getString("mensaje_respuesta") : "");
                    ApiClient.getInstance();
                    ApiClient.currentUser.setPhone(response.has("telefono") ? response.getString("telefono") : "");
                    ApiClient.getInstance();
                    ApiClient.currentUser.setPhoneId(response.has("id_telefono") ? response.getString("id_telefono") : "");
                    ApiClient.getInstance();
                    // Every "null" substring is removed, so a value of "null" becomes "" and
                    // "12null3" becomes "123".
                    ApiClient.currentUser.setNit(response.has("nit") ? response.getString("nit").replaceAll("null","") : "");

                    // commit writes synchronously; on the next launch a guest flag of "0" lets
                    // setupDrawerHeader take the logged-in path if a token is stored.
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("user_guest",        "0");
                    prefsEditor.commit();

                    ApiClient.getInstance();
                    // A null image becomes "" so createUserHeader never gets null as the cache
                    // key.
                    String picUrl = ApiClient.currentUser.getImage() != null ? ApiClient.currentUser.getImage(): "";
                    ApiClient.getInstance();
                    ApiClient.getInstance();
                    // The shown name is first and last name joined by one space, so "A" and "B"
                    // give "A B" and two missing keys give a single space.
                    View header = createUserHeader(R.layout.header_navigation_drawer_1, picUrl, ApiClient.currentUser.getName() + " " + ApiClient.currentUser.getLastName());  // get header view from layout
                    drawerList.addHeaderView(header);  // add the header view to the list
                    NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(MainActivity.this, drawerItems, 3);
                    drawerList.setAdapter(adapter);
                } catch (JSONException e) {
                    // A failure here happens before setAdapter completes, leaving the drawer list
                    // without header or items; it is reported to Firebase and to the error
                    // reporter.
                    FirebaseCrash.report(new Exception(MainActivity.this.getString(R.string.message_get_user_info_error)));
                    com.crash.reporting.ErrorReporter.report(e, "critical", MainActivity.this.getString(R.string.message_get_user_info_error));
                    e.printStackTrace();
                } catch (Exception e) {
                    FirebaseCrash.report(new Exception(MainActivity.this.getString(R.string.message_get_user_info_error)));
                    com.crash.reporting.ErrorReporter.report(e, "critical", MainActivity.this.getString(R.string.message_get_user_info_error));
                    e.printStackTrace();
                }



            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("prueba ws", "Error: " + error.getMessage());
                // Without the user's data the drawer still gets the logged-in header, with no
                // name or picture, and its items.
                drawerList.addHeaderView(createUserHeader(R.layout.header_navigation_drawer_1, "", ""));
                drawerList.setAdapter(new NavigationDrawerAdapter(MainActivity.this, drawerItems, 3));
            }
        };

        // getPriority keeps the default priority; getHeaders replaces the default headers with
        // only a JSON content type.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, userInfoJson, responseListener, errorListener) {

            public Request.Priority getPriority() {
                return super.getPriority();

            }


            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // The request is queued through ApiClient with this class name as its tag.
        ApiClient.getInstance().addToRequestQueue(jsObjRequest, MainActivity.class.getName(), this);

    }

    /**
     * Inflates the guest header; imageUrl is handed to ImageUtils.loadImage as is, and the login
     * text opens LoginActivity and closes the drawer.
     */
    private View createGuestHeader(int headerResId, String imageUrl, String label) {
        View header = getLayoutInflater().inflate(headerResId, drawerList, false);
        ImageView userPic = (ImageView) header.findViewById(R.id.image);
        TextView login = (TextView) header.findViewById(R.id.TextView_login);
        ImageUtils.loadImage(userPic, imageUrl, null);
        login.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent i = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(i);
                drawerLayout.closeDrawer(drawerList);
            }
        });

        userPic.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

            }
        });

        header.findViewById(R.id.ImageView_backgroudDrawer2).setOnClickListener(new View.OnClickListener() {


            public void onClick(View v) {


            }
        });

        return header;

    }

    /**
     * List order sets the drawer position, shifted by one for the header; the third argument is
     * the type createFragment switches on, so the fourth item, type 7, sits at position 4 and
     * opens MyOrdersFragment. No item has type 2.
     */
    private void initDrawerItems() {
        drawerItems = new ArrayList<DrawerItem>();
        drawerItems.add(new DrawerItem(R.drawable.ic_burger_king, R.string.Order_now, 1));
        drawerItems.add(new DrawerItem(R.drawable.ic_location, R.string.Ubication, 3));
        drawerItems.add(new DrawerItem(R.drawable.ic_new, R.string.The_new, 6));
        drawerItems.add(new DrawerItem(R.drawable.img_mis_ordenes, R.string.my_orders, 7));
        drawerItems.add(new DrawerItem(R.drawable.ic_mylocation, R.string.message_mis_direcciones, 10));
        drawerItems.add(new DrawerItem(R.drawable._add_friend, R.string.amigos, 9));
        drawerItems.add(new DrawerItem(R.drawable.ic_burger_king, R.string.regala_burger, 4));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt after each invalidateOptionsMenu, so clearing it first keeps a
        // single set of items.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The badge first shows the cached ApiClient.cartCount, then loadCartCount is asked to
        // refresh it with the token; a failure there is only printed.
        icon = (LayerDrawable) menu.findItem(R.id.action_addCart).getIcon();
        ApiClient.updateBadge(getApplicationContext(), icon, ApiClient.cartCount);
        try {
            ApiClient.getInstance();
            ApiClient.loadCartCount(getApplicationContext(), icon, token);
        }catch (Exception ie){
            ie.printStackTrace();
        }


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if(item.getItemId() == R.id.action_addCart){
            Intent myIntent = new Intent(MainActivity.this, Cart.class);
            startActivity(myIntent);
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Example: a tap at position 1 reads drawerItems index 0, type 1, and shows
            // ProductosFragment.
            selectDrawerItem(position,drawerItems.get(position - 1).getType());
        }

    }

    /**
     * Posts the fragment for the type, then for any item row marks it checked, sets the title from
     * the item and closes the drawer.
     */
    private void selectDrawerItem(int position, int fragmentType) {
        Fragment f = null;

        f = createFragment(fragmentType);
        showFragment(f);
        if (position >= 1) {
            getString(drawerItems.get(position - 1).getTitleRes());
            drawerList.setItemChecked(position, true);
            setTitle(drawerItems.get(position - 1).getTitleRes());
            drawerLayout.closeDrawer(drawerList);
        }

    }

    /**
     * Type 10 starts AddressActivity and puts the dashboard behind it; type 2 and unknown types
     * give an empty Fragment.
     */
    private Fragment createFragment(int fragmentType) {
        Fragment fragment;
        switch (fragmentType) {
            case 1:
                fragment = ProductosFragment.newInstance();
                break;
            case 2:
                fragment = new Fragment();
                break;
            case 3:
                fragment = Ubication_tab_fragment.newInstance();
                break;
            case 4:
                fragment = GiveBurgerFragment.newInstance();
                break;
            case 6:
                fragment = OfertFragment.newInstance();
                break;
            case 9:
                fragment = AmigosTabFragment.newInstance();
                break;
            case 7:
                fragment = MyOrdersFragment.newInstance();
                break;
            case 10:
                openAddresses();
                fragment = DashboardFragment.newInstance();
                break;
            default:
                fragment = new Fragment();
        }
        return fragment;
    }
    /**
     * Lanza la ventana : MisDirecciones
     */
    public void openAddresses() {

        Intent i = new Intent(this, AddressActivity.class);
        i.putExtra("type_activity", "perfil");
        startActivity(i);
    }


    /**
     * With addToBackStack the old fragment is hidden and the step is recorded under
     * from.toString() so back returns to it; otherwise the old fragment is removed and the back
     * stack emptied, making the new fragment the root. Either way the new fragment is put in the
     * content frame under the tag "fragment".
     */
    public void switchFragment(Fragment from, Fragment to, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        FragmentManager fm = getSupportFragmentManager();

        if(addToBackStack) {
            transaction.hide(from);
        } else {
            transaction.remove(from);
            Log.i("cout pasado", "" + fm.getBackStackEntryCount());
            for(int i=0 ; i < fm.getBackStackEntryCount();  i++){
                fm.popBackStack();
            }
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        transaction.replace(R.id.content_frame, to, "fragment");
        if(addToBackStack) transaction.addToBackStack(from.toString());
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();

    }

    /**
     * Posting defers the transaction to a later turn of the main loop instead of committing it at
     * once.
     */
    public void showFragment(final Fragment fragment) {
        handler.post(new ShowFragmentRunnable(fragment));
    }

    private class ShowFragmentRunnable implements Runnable {
        private Fragment fragment;

        public ShowFragmentRunnable(Fragment fragment) {
            this.fragment = fragment;
        }


        public void run() {
            // This replaces the content with a fade transition and does not add it to the
            // back stack.
            MainActivity.this.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        }
    }


    public void setTitle(int titleId) {
        setTitle(getString(titleId));
    }

    /**
     * Storing the title lets onDrawerClosed put it back after the drawer showed the app title.
     */
    public void setTitle(CharSequence title) {
        this.title = title;
        getSupportActionBar().setTitle(this.title);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */



    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }


    /**
     * Forwards the new configuration to the drawer toggle; any exception is only printed.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            drawerToggle.onConfigurationChanged(newConfig);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {

        // A non-empty back stack is popped one entry at a time; only with it empty does the
        // double-press exit apply. Presses 1.5 s apart exit, presses 3 s apart show the toast
        // twice.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
        else
        {
            if (backPressedOnce) {

                super.onBackPressed();
                return;
            }
            this.backPressedOnce = true;
            Toast.makeText(this, R.string.message_click_back_to_exit, Toast.LENGTH_SHORT).show();

            // Clears the flag after 2000 ms, closing the window for the second press.
            new Handler().postDelayed(new Runnable() {


                public void run() {
                    backPressedOnce = false;
                }
            }, 2000L);
        }
    }


}
