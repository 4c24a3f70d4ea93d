package com.garnezo.burgerking.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.garnezo.burgerking.R;
import com.garnezo.burgerking.fragments.TutorialCreditCardFragment;

/**
 * Card payment tutorial, started for a result by SelectPayActivity. "Continue" returns RESULT_OK
 * with an empty Intent, which makes the caller open the card scanner; Back returns no data.
 */
public class TutorialCreditCardActivity extends AppCompatActivity {

    // One tutorial page per image
    private static final int[] pageImages = {R.drawable.ic_cart, R.drawable.check_green};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_credit_card);

        ViewPager pager = (ViewPager) findViewById(R.id.ViewPager_tutorial);
        // The page count follows pageImages, so adding an image adds a page. Positions run from 0
        // to length - 1.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return TutorialCreditCardFragment.newInstance(pageImages[position]);
            }

            @Override
            public int getCount() {
                return pageImages.length;
            }
        });

        findViewById(R.id.Button_continuar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Even an empty Intent counts as data. Back leaves RESULT_CANCELED and no Intent.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
    }
}
