package com.dalrolio.rs.actvities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TabHost;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dalrolio.R;
import com.dalrolio.common.dtos.UserDto;
import com.dalrolio.common.utils.Constants;
import com.dalrolio.common.utils.ServerUtilities;
import com.dalrolio.rs.fragments.MyDealsFragment;
import com.dalrolio.rs.fragments.MyProfileFragment;
import com.dalrolio.rs.fragments.SettingFragment;
import com.dalrolio.rs.fragments.TestFragment;
import com.dalrolio.rs.fragments.WelcomeFragment;

import java.io.IOException;
import java.util.Arrays;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The hub after login: a tab bar over home, shops, my deals, profile and settings. A tab's
 * fragment is made the first time the tab is chosen and is then only shown or hidden, because
 * the fragments keep receivers until onDestroy and the shops layout holds a map fragment with a
 * fixed id. Results of requests a fragment started reach it through FragmentActivity.
 */
public class TabActivity extends SherlockFragmentActivity implements
        TabHost.OnTabChangeListener, TabHost.TabContentFactory {

    /** The sender id GCMIntentService passes to its super constructor. */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String[] TAGS = {"home", "shops", "my_deals", "profile", "settings"};
    private static final int TAB_MY_DEALS = 2;

    public static ActionBar actionBar;
    public static Button bt_Showlist, bt_Showmap;
    public static ImageButton bt_location;

    TabHost tabHost;
    View absView, absShopsView;
    /** Arguments of the next MyDealsFragment: the extras of a tapped push notice. */
    Bundle noticeArgs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored fragments are made in super.onCreate, and some read Constants.userDto in
        // their field initialisers.
        if (Constants.AppResources == null)
            Constants.AppResources = getResources();
        try {
            Constants.userDto = new ObjectMapper().readValue(getSharedPreferences("SeeYou", MODE_PRIVATE)
                    .getString("userDetails", ""), UserDto.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(
                    ImageLoaderConfiguration.createDefault(getApplicationContext()));
        super.onCreate(savedInstanceState);

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        absView = inflater.inflate(R.layout.abs_layout, null);
        absShopsView = inflater.inflate(R.layout.abs_shops_layout, null);
        bt_Showlist = (Button) absShopsView.findViewById(R.id.bt_abs_list);
        bt_Showmap = (Button) absShopsView.findViewById(R.id.bt_abs_map);
        bt_location = (ImageButton) absShopsView.findViewById(R.id.bt_abs_location);

        setContentView(R.layout.activity_tab);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        String[] labels = getResources().getStringArray(R.array.tab_labels);
        for (int i = 0; i < TAGS.length; i++)
            tabHost.addTab(tabHost.newTabSpec(TAGS[i]).setIndicator(labels[i]).setContent(this));
        tabHost.setOnTabChangedListener(this);
        if (savedInstanceState != null || !openNotice(getIntent()))
            onTabChanged(TAGS[0]); // the first tab; Robolectric's TabHost has no current tab yet

        registerPush();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openNotice(intent);
    }

    /**
     * A tapped push notice ("Noti", "merchantId") opens my deals with those extras as
     * arguments. A MyDealsFragment made earlier is dropped, since it reads them only once.
     */
    private boolean openNotice(Intent intent) {
        if (!intent.getBooleanExtra("Noti", false))
            return false;
        noticeArgs = intent.getExtras();
        FragmentManager fm = getSupportFragmentManager();
        Fragment old = fm.findFragmentByTag(TAGS[TAB_MY_DEALS]);
        if (old != null) {
            fm.beginTransaction().remove(old).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
        if (tabHost.getCurrentTab() == TAB_MY_DEALS)
            onTabChanged(TAGS[TAB_MY_DEALS]);
        else
            tabHost.setCurrentTab(TAB_MY_DEALS);
        return true;
    }

    @Override
    public void onTabChanged(String tabId) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (String tag : TAGS) {
            Fragment f = fm.findFragmentByTag(tag);
            if (f != null && !tag.equals(tabId))
                ft.hide(f);
        }
        Fragment fragment = fm.findFragmentByTag(tabId);
        if (fragment == null) {
            fragment = newFragment(tabId);
            ft.add(R.id.fl_tab_content, fragment, tabId);
        } else {
            ft.show(fragment);
        }
        ft.commitAllowingStateLoss();

        if (fragment instanceof TestFragment) {
            bt_location.setOnClickListener((TestFragment) fragment);
            actionBar.setCustomView(absShopsView);
        } else {
            actionBar.setCustomView(absView);
        }
    }

    private Fragment newFragment(String tabId) {
        switch (Arrays.asList(TAGS).indexOf(tabId)) {
        case 1:
            return new TestFragment();
        case TAB_MY_DEALS:
            Fragment fragment = new MyDealsFragment();
            fragment.setArguments(noticeArgs);
            noticeArgs = null;
            return fragment;
        case 3:
            return new MyProfileFragment();
        case 4:
            return new SettingFragment();
        default:
            return new WelcomeFragment();
        }
    }

    @Override
    public View createTabContent(String tag) {
        // The fragments live in fl_tab_content; the TabHost's own content stays empty.
        return new View(this);
    }

    private void registerPush() {
        final String regId = GCMRegistrar.getRegistrationId(this);
        if (TextUtils.isEmpty(regId)) {
            GCMRegistrar.register(this, SENDER_ID);
        } else if (!GCMRegistrar.isRegisteredOnServer(this)) {
            final String userId = getSharedPreferences("SeeYou", MODE_PRIVATE).getString("uId", null);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    ServerUtilities.register(getApplicationContext(), userId, regId);
                    return null;
                }
            }.execute();
        }
    }
}
