/*
 * Shows a three-slide swipeable tutorial with page indicator dots and a button that closes the
 * screen. onCreate loads two Arvo fonts into fields, then finds the indicators and the button. It
 * then attaches a pager adapter that makes a PageFragment per position, with the index as its
 * argument. Each fragment reads the activity's font fields while building its view, so those
 * fields have to be set before any page view is built. A page-change listener moves the active
 * dot, and the action bar is hidden.
 */
package com.cydero.goofii;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class TutorialActivity extends ActionBarActivity {

    DemoCollectionPagerAdapter mDemoCollectionPagerAdapter;
    ViewPager mViewPager;
    /**
     * After each page selection, exactly one of these three shows the active drawable and the
     * other two show the inactive one.
     */
    ImageView page1Indicator;
    ImageView page2Indicator;
    ImageView page3Indicator;
    /**
     * Read by PageFragment.onCreateView through the hosting activity.
     */
    Typeface font;
    Typeface fontBold;
    Button continueButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // findViewById(android.R.id.home) can return null when no home view exists. The
        // NullPointerException from getParent is then swallowed and setup carries on.
        try {
            View homeIcon = this.findViewById(android.R.id.home);
            ((View) homeIcon.getParent()).setVisibility(View.GONE);
        } catch (Exception e) {
            //We're editing the toolbar - this is to avoid a crash.
        }

        //Setup fonts
        font = Typeface.createFromAsset(this.getAssets(), "fonts/arvo_regular.ttf");
        fontBold = Typeface.createFromAsset(this.getAssets(), "fonts/arvobold.ttf");

        //Get ImageViews for page indicators
        page1Indicator = (ImageView)findViewById(R.id.tutorial_indicator_1);
        page2Indicator = (ImageView)findViewById(R.id.tutorial_indicator_2);
        page3Indicator = (ImageView)findViewById(R.id.tutorial_indicator_3);

        continueButton = (Button)findViewById(R.id.continue_button);
        continueButton.setTypeface(fontBold);
        // The extra defaults to false, so a launch without it keeps the button's existing label.
        if (getIntent().getBooleanExtra("fromTab", false)) {
            //Launched with the "fromTab" flag, so change the text of the button to "Dismiss".
            continueButton.setText("Dismiss");
        }

        // ViewPager and its adapters use support library
        // fragments, so use getSupportFragmentManager.
        mDemoCollectionPagerAdapter = new DemoCollectionPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.home_pannels_pager);
        mViewPager.setAdapter(mDemoCollectionPagerAdapter);
        // Only onPageSelected does any work; the scroll callbacks are empty. Positions run from 0
        // to 2 because getCount returns 3, so every reachable page has a case. The dots change
        // only on a selection, so before the first swipe they show their initial drawables.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch(position) {
                    case 0:
                        page1Indicator.setImageDrawable(getResources().getDrawable(R.drawable.pageindicator_active));
                        page2Indicator.setImageDrawable(getResources().getDrawable(R.drawable.pageindicator_inactive));
                        page3Indicator.setImageDrawable(getResources().getDrawable(R.drawable.pageindicator_inactive));
                        break;
                    case 1:
                        page1Indicator.setImageDrawable(getResources().getDrawable(R.drawable.pageindicator_inactive));
                        page2Indicator.setImageDrawable(getResources().getDrawable(R.drawable.pageindicator_active));
                        page3Indicator.setImageDrawable(getResources().getDrawable(R.drawable.pageindicator_inactive));
                        break;
                    case 2:
                        page1Indicator.setImageDrawable(getResources().getDrawable(R.drawable.pageindicator_inactive));
                        page2Indicator.setImageDrawable(getResources().getDrawable(R.drawable.pageindicator_inactive));
                        page3Indicator.setImageDrawable(getResources().getDrawable(R.drawable.pageindicator_active));
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        //Hide actionbar
        try {
            // getSupportActionBar returns null when the theme has no action bar. The resulting
            // NullPointerException lands in the catch and is ignored.
            getSupportActionBar().hide();
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            //Something went wrong disabling/hiding the actionbar, this doesn't matter on this activity.

        }
    }


    /**
     * FragmentStatePagerAdapter keeps only nearby page fragments and saves the state of the rest.
     * getItem can therefore be called again for the same position, and it must rebuild the page
     * from its index alone.
     */
    public class DemoCollectionPagerAdapter extends FragmentStatePagerAdapter {
        public DemoCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = new PageFragment();
            Bundle args = new Bundle();
            // The index travels in the arguments Bundle, which the fragment manager restores when
            // it recreates the fragment; a constructor field would be lost.
            args.putInt("page", i);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the three slides in PageFragment and the three cases in onPageSelected; a
            // higher count needs new cases in both.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 gives "OBJECT 1", and position 2 gives "OBJECT 3".
            return "OBJECT " + (position + 1);
        }
    }

    /**
     * Static, as the fragment manager requires; it reads the hosting activity's font fields, so it
     * only works while hosted by this activity.
     */
    public static class PageFragment extends Fragment {

        /**
         * 0, 1 or 2, copied from the "page" argument set in getItem.
         */
        int page;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);

            // This is the Bundle from getItem; a PageFragment created without arguments throws
            // here.
            page = getArguments().getInt("page");

            //Grab views + set font
            TextView title = (TextView)rootView.findViewById(R.id.tutorial_slide_title);
            TextView subtitle = (TextView)rootView.findViewById(R.id.tutorial_slide_subtitle);
            ImageView imageView = (ImageView)rootView.findViewById(R.id.tutorial_slide_image);
            TutorialActivity activity = (TutorialActivity) getActivity();
            title.setTypeface(activity.fontBold);
            subtitle.setTypeface(activity.font);
            subtitle.setTextColor(getResources().getColor(R.color.Gray));

            //Set title + text for each slide
            if (page == 0) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.slide1_illustration));
                title.setText("Create an account");
                subtitle.setText("Create an account and access Goofii wifi's from any Android device.");
            } else if (page == 1) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.slide2_illustration));
                title.setText("Share a network");
                subtitle.setText("Share a wifi under the \"settings\" tab and access all Goofii wifi's globally. No more roaming charges or complicated wifi hotspot logins.");
            } else if (page == 2) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.slide3_illustration));
                title.setText("Share a little wifi and roam the world for free!");
                subtitle.setText("");
            }

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tutorial, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    /**
     * Public with a single View parameter, which is the signature an XML android:onClick handler
     * needs. finish closes the activity, so Continue and Dismiss behave the same; only the label
     * differs.
     */
    public void continuePressed(View v) {
        finish();
    }

}
