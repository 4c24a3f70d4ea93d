/*
 * Activity that only sets its content view to the activity_select_payment layout, with no logic of
 * its own.
 */
package com.garnezo.burgerking.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.garnezo.burgerking.R;

public class SelectPaymentActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_payment);
    }
}
