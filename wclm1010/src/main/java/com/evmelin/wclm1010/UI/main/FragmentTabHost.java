/*
 * TabHost whose tabs each show a Fragment in a container view, managed by a FragmentManager.
 * TabHost itself gets only an empty placeholder view per tab. setup must be called before addTab,
 * since addTab and showTabFragment use the stored context, manager and container id. Every tab
 * change goes through setCurrentTab into showTabFragment. That method detaches the previous tab's
 * fragment, attaches or creates the new one, and runs the transaction at once. mTabs follows
 * TabHost's tab order, and mLastTab records which tab's fragment is attached.
 */
package com.evmelin.wclm1010.UI.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * FragmentTabHost
 * @description 每个标签对应一个Fragment的TabHost：切换标签时只保留当前标签的Fragment视图（其它的detach），
 * 因为各Fragment都用getActivity().findViewById查找自己的控件
 */
public class FragmentTabHost extends TabHost {

    /**
     * Same order as the tabs given to TabHost, so getCurrentTab()'s index maps straight to an
     * entry here.
     */
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
    private Context mContext;
    private FragmentManager mFragmentManager;
    private int mContainerId;
    /**
     * Tab whose fragment is attached now; null until the first tab is shown.
     */
    private TabInfo mLastTab;

    /**
     * 标签信息
     */
    private static final class TabInfo {
        private final String tag;
        private final Class<?> clss;
        private final Bundle args;
        /**
         * Null until the tab is first shown, or set in addTab to a fragment the FragmentManager
         * restored under the same tag.
         */
        private Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    /**
     * TabHost要求每个标签有内容视图，这里给一个空视图，真正的内容是Fragment
     */
    private static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 初始化
     * @param context 所在的Activity
     * @param manager 管理标签Fragment的FragmentManager
     * @param containerId 显示Fragment的容器ID
     */
    public void setup(Context context, FragmentManager manager, int containerId) {
        // Must come before any addTab call: besides finding the tab widgets, it stores the manager
        // and container that every later fragment transaction uses.
        super.setup(); // 查找 @android:id/tabs 和 @android:id/tabcontent
        mContext = context;
        mFragmentManager = manager;
        mContainerId = containerId;
    }

    /**
     * 添加标签
     * @param tabSpec 标签
     * @param clss 标签对应的Fragment类
     * @param args Fragment参数
     */
    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new DummyTabFactory(mContext));
        String tag = tabSpec.getTag();

        TabInfo info = new TabInfo(tag, clss, args);
        // 界面重建时FragmentManager已恢复的Fragment
        info.fragment = mFragmentManager.findFragmentByTag(tag);
        // Added before super.addTab, because adding the first tab calls setCurrentTab(0) and
        // showTabFragment then looks this entry up by index.
        mTabs.add(info);

        // 第一个标签加入时TabHost会调用setCurrentTab(0)，随即显示它的Fragment
        super.addTab(tabSpec);

        // A restored fragment that is not the current tab is detached so that only one tab's view
        // is in the container. The first tab's fragment is kept, because setCurrentTab(0) has
        // already made it mLastTab.
        if (info.fragment != null && info != mLastTab && !info.fragment.isDetached()) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.detach(info.fragment);
            ft.commitAllowingStateLoss();
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public void setCurrentTab(int index) {
        super.setCurrentTab(index);
        showTabFragment(getCurrentTab());
    }

    /**
     * 显示当前标签的Fragment，detach上一个标签的Fragment
     */
    private void showTabFragment(int index) {
        // Calls made before setup, or with an index outside mTabs, are ignored.
        if (mFragmentManager == null || index < 0 || index >= mTabs.size()) {
            return;
        }
        TabInfo newTab = mTabs.get(index);
        // Selecting the tab that is already shown builds no transaction.
        if (mLastTab == newTab) {
            return;
        }
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // Detach rather than remove: the fragment and its state stay in the manager, and only its
        // view is torn down, so attach can bring it back.
        if (mLastTab != null && mLastTab.fragment != null) {
            ft.detach(mLastTab.fragment);
        }
        if (newTab.fragment == null) {
            // On first display the fragment is created from its class name and args. It is added
            // under the tab's tag so that findFragmentByTag in addTab finds it after recreation.
            newTab.fragment = Fragment.instantiate(mContext, newTab.clss.getName(), newTab.args);
            ft.add(mContainerId, newTab.fragment, newTab.tag);
        } else {
            ft.attach(newTab.fragment);
        }
        mLastTab = newTab;
        ft.commitAllowingStateLoss();
        // 立即执行，setCurrentTab返回后Fragment的视图已经存在
        mFragmentManager.executePendingTransactions();
    }
}
