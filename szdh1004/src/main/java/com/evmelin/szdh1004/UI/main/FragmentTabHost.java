/*
 * Shows one Fragment per tab. addTab records each tag's class and arguments, and onTabChanged
 * detaches the current fragment and attaches the one for the new tag, creating it on its first
 * visit. setup must run before addTab, because addTab uses the FragmentManager and adding the
 * first tab switches to it. Only mCurrentFragment stays attached, so a tab's views exist only
 * while that tab is selected.
 */
package com.evmelin.szdh1004.UI.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

/**
 * 每个Tab显示一个Fragment的TabHost
 * 切换Tab时把前一个Fragment detach, 因为各Fragment用getActivity().findViewById找自己的控件
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
    private Context mContext;
    private FragmentManager mFragmentManager;
    private int mContainerId;
    /**
     * Both maps are keyed by the tab tag, which is also the FragmentManager tag of that tab's
     * fragment.
     */
    private HashMap<String, Class<?>> mTabClasses = new HashMap<>();
    private HashMap<String, Bundle> mTabArgs = new HashMap<>();
    private Fragment mCurrentFragment;

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup();
        mContext = context;
        mFragmentManager = manager;
        mContainerId = containerId;
        super.setOnTabChangedListener(this);
    }

    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        // 内容由Fragment显示, Tab本身只放一个空View
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(mContext);
            }
        });
        mTabClasses.put(tabSpec.getTag(), clss);
        mTabArgs.put(tabSpec.getTag(), args);
        // 界面重建时恢复的Fragment先detach, 切换到它时再attach
        Fragment fragment = mFragmentManager.findFragmentByTag(tabSpec.getTag());
        if (fragment != null && !fragment.isDetached()) {
            mFragmentManager.beginTransaction().detach(fragment).commitAllowingStateLoss();
            mFragmentManager.executePendingTransactions();
        }
        super.addTab(tabSpec);   //第一个Tab加入时会切换到它
    }

    @Override
    public void onTabChanged(String tabId) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // Detaching keeps the fragment and its state in the manager, so a later visit attaches it
        // again instead of creating a new one.
        if (mCurrentFragment != null) {
            ft.detach(mCurrentFragment);
        }
        Fragment fragment = mFragmentManager.findFragmentByTag(tabId);
        if (fragment == null) {
            // Only tags registered through addTab can be switched to, since the fragment's class
            // and arguments are looked up here by tabId.
            fragment = Fragment.instantiate(mContext, mTabClasses.get(tabId).getName(), mTabArgs.get(tabId));
            ft.add(mContainerId, fragment, tabId);
        } else {
            ft.attach(fragment);
        }
        mCurrentFragment = fragment;
        ft.commitAllowingStateLoss();
        mFragmentManager.executePendingTransactions();  //马上执行, 切换后就能找到控件
    }
}
