/*
 * Backs a two-page pager with the signup page at position 0 and the login page at position 1. Page
 * titles come from each fragment's getName. The count is fixed at 2; any other position gets a
 * null fragment and an empty title.
 */
package com.dalvazo.redbeaconandroid.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.dalvazo.redbeaconandroid.fragments.LoginFragment;
import com.dalvazo.redbeaconandroid.fragments.SignupFragment;

public class LoginSignupPagerAdapter extends FragmentPagerAdapter {

    /**
     * getItem and getPageTitle switch on these positions, so changing the values reorders the
     * pages.
     */
    public static final int SIGNUP_PAGE = 0;
    public static final int LOGIN_PAGE = 1;

    /**
     * Both fragments are built once with the adapter. getItem returns these instances, and
     * instantiateItem swaps in the ones the fragment manager restored, so the getters give the
     * ones the pager shows.
     */
    private LoginFragment mLoginFragment = new LoginFragment();
    private SignupFragment mSignupFragment = new SignupFragment();

    public LoginSignupPagerAdapter(final FragmentManager fm) {
        super(fm);
    }

    public LoginFragment getLoginFragment(){
        return mLoginFragment;
    }

    public SignupFragment getSignupFragment(){
        return mSignupFragment;
    }

    /**
     * FragmentPagerAdapter calls getItem only when its fragment manager holds no fragment for that
     * position, so after a restore this may not be called.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment frag = null;
        switch(position) {
            case LOGIN_PAGE:
                frag = mLoginFragment;
                break;
            case SIGNUP_PAGE:
                frag = mSignupFragment;
                break;
        }
        return frag;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super returns either a fragment the manager already has or the result of getItem. The
        // instanceof checks route it to the matching field whichever way it came.
        Fragment frag = (Fragment) super.instantiateItem(container, position);
        if (frag instanceof LoginFragment) {
            mLoginFragment = (LoginFragment) frag;
        } else if (frag instanceof SignupFragment) {
            mSignupFragment = (SignupFragment) frag;
        }
        return frag;
    }

    /**
     * Titles are read from the current fields, so after a restore they come from the restored
     * fragments.
     */
    @Override
    public String getPageTitle(int position) {
        String title = "";
        switch (position) {
            case LOGIN_PAGE:
                title = mLoginFragment.getName();
                break;
            case SIGNUP_PAGE:
                title = mSignupFragment.getName();
                break;
        }
        return title;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
