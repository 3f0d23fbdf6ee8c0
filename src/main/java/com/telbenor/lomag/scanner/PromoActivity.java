/*
 * Shows PromoFragment as this activity's only screen, passing it the mode from the launching
 * intent, with CONTACT_MODE as the default. initActionBar then sets the title for that mode. Up
 * navigation acts as a back press, so the user returns to whichever screen started this activity.
 */
package com.telbenor.lomag.scanner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.telbenor.lomag.scanner.fragments.PromoFragment;
import com.telbenor.lomag.scanner.utils.UnCaughtException;

public class PromoActivity extends ActionBarActivity {

    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_view);
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
        // Read before the fragment is built, because both its arguments and initActionBar depend
        // on it.
        mode= this.getIntent().getIntExtra(MainActivity.MODE_TAG, MainActivity.CONTACT_MODE);

        Fragment newFragment = new PromoFragment();
        Bundle b= new Bundle();
        b.putInt(MainActivity.MODE_TAG, mode);
        newFragment.setArguments(b);
        FragmentReplace(newFragment, "main fragment", false);
        initActionBar();
    }


    /**
     * No back stack entry is ever added, so back leaves the activity directly.
     */
    private void FragmentReplace(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit,
                R.anim.pop_enter, R.anim.pop_exit);
        ft.replace(R.id.fragment_container, fragment, tag);
        ft.commit();
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        onBackPressed();
        return null;
    }

    public void initActionBar(){
        ActionBar actionBar= getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Only CONTACT_MODE sets a title; any other mode keeps the default.
        switch (mode) {
            case MainActivity.CONTACT_MODE:
                actionBar.setTitle(getResources().getString(R.string.help));
                break;
            default:
                break;
        }
    }
}
