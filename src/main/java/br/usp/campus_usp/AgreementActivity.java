/*
 * Shows a two-page swipeable agreement: the first page explains app use, and the second shows the
 * terms plus an accept button whose visibility depends on the launching intent. onCreate copies
 * the boolean BUTTON_TO_SHOW extra into a static field, and the page fragments read that field
 * when they inflate, so it must be set before any page is built. Each page change retitles the
 * action bar and rebuilds the options menu, whose previous and next items step the pager.
 * Accepting clears the first-run flag, stores a preference, opens the settings action and closes
 * this screen.
 */
package br.usp.campus_usp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class AgreementActivity extends AppCompatActivity {
    static final String ACTION_SETTINGS = "br.usp.campus_usp.action.SETTINGS";
    static final String BUTTON_TO_SHOW = "BUTTON_TO_SHOW";
    static final String DISPLAY_HOME_AS_UP = "DISPLAY_HOME_AS_UP";
    private static final int NUM_PAGES = 2;
    private PagerAdapter mPagerAdapter;
    private ViewPager mPager = null;
    private DataModel mDataModel = null;
    /**
     * Static so the nested static fragment can read it without a reference to the activity; it
     * holds whatever the most recent onCreate stored.
     */
    private static boolean mButtonToShow = true;

    public static class ScreenSlidePageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The arguments are the bundle set in getItem. Position 0 gets the first layout, and
            // any other position gets the second, the one with the accept button.
            if (getArguments().getInt("page_position") == 0) {
                return inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
            }
            View view = inflater.inflate(R.layout.fragment_screen_slide_page_2, container, false);
            // Invisible keeps the button's layout space.
            if (AgreementActivity.mButtonToShow) {
                view.findViewById(R.id.accept_id).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.accept_id).setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        // getBoolean returns false when the key is absent, and false hides the accept button and
        // turns on Up.
        mButtonToShow = getIntent().getExtras().getBoolean(BUTTON_TO_SHOW);
        final ActionBar actionBar = getSupportActionBar();
        // Up is offered only when there is no accept button to leave the screen by.
        if (!mButtonToShow) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.mPager = findViewById(R.id.pager);
        this.mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        this.mPager.setAdapter(this.mPagerAdapter);
        // Position 0 gets one title and any other page gets the other. Invalidating the menu makes
        // onCreateOptionsMenu run again against the new current item.
        this.mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    actionBar.setTitle("Uso do Aplicativo");
                } else {
                    actionBar.setTitle("Termos de Uso");
                }
                AgreementActivity.this.invalidateOptionsMenu();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_agreement, menu);
        // Previous is disabled on page 0.
        menu.findItem(R.id.action_previous).setEnabled(this.mPager.getCurrentItem() > 0);
        // Next is added in code so its label can follow the page. With 2 pages, page 1 equals
        // getCount() - 1 and gets the finish text, while page 0 gets the next text.
        MenuItem item = menu.add(0, R.id.action_next, 0, this.mPager.getCurrentItem() == this.mPagerAdapter.getCount() - 1 ? R.string.action_finish : R.string.action_next);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // On the last page the item stays visible under the finish label but cannot be pressed, so
        // leaving that page forward goes through the accept button.
        if (this.mPager.getCurrentItem() == this.mPagerAdapter.getCount() - 1) {
            menu.findItem(R.id.action_next).setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button. It is enabled only when the accept button is hidden.
            case android.R.id.home:
                NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
                return true;
            case R.id.action_next:
                // The enabled states set in onCreateOptionsMenu keep this step inside
                // 0..getCount() - 1.
                this.mPager.setCurrentItem(this.mPager.getCurrentItem() + 1);
                return true;
            case R.id.action_previous:
                this.mPager.setCurrentItem(this.mPager.getCurrentItem() - 1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A new fragment is made for each position. The position travels in the arguments
            // bundle, so it is still there when the fragment is recreated.
            Fragment fragment = new ScreenSlidePageFragment();
            Bundle args = new Bundle();
            args.putInt("page_position", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay in step with the two layouts chosen in ScreenSlidePageFragment.
            return NUM_PAGES;
        }
    }

    /**
     * The order is: clear the first-run flag in DataModel, write preference key 4, start the
     * settings screen, then finish. Finishing after startActivity leaves this screen out of the
     * back stack.
     */
    public void sendAgreement(View v) {
        this.mDataModel = DataModel.getInstance(getApplicationContext());
        this.mDataModel.setFirstTime(false);
        Util.saveKeyPreferences(this, 4, "false");
        Intent intent = new Intent(ACTION_SETTINGS);
        intent.putExtra(DISPLAY_HOME_AS_UP, false);
        startActivity(intent);
        finish();
    }
}
