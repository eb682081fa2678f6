/*
 * Fragment for the "More" tab: a list of rows, each opening one activity. The view is inflated
 * once and kept in mView. Later onCreateView calls take the same view off its old parent and
 * return it, so the title and click listeners are set only the first time. onClick maps the
 * clicked row's id to an activity class and starts it with a plain intent; other ids start
 * nothing.
 */
package com.evmelin.wclm1010.UI.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmelin.wclm1010.R;
import com.evmelin.wclm1010.UI.activity.AbountActivity;
import com.evmelin.wclm1010.UI.activity.ChangePasswordActivity;
import com.evmelin.wclm1010.UI.activity.CooperationActivity;
import com.evmelin.wclm1010.UI.activity.DialSetActivity;
import com.evmelin.wclm1010.UI.activity.InviteActivity;
import com.evmelin.wclm1010.UI.activity.MyAccountActivity;
import com.evmelin.wclm1010.UI.activity.PayCardActivity;
import com.evmelin.wclm1010.UI.activity.SystemActivity;

/**
 * "更多"标签：进入余额、充值卡、修改密码、拨号设置、系统通知、合作加盟、关于我们、邀请好友
 */
public class MoreFragment extends Fragment implements View.OnClickListener {

    /**
     * Root view kept for the fragment's lifetime, so each onCreateView after a detach and reattach
     * returns the same views and listeners.
     */
    private View mView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (mView == null) {
            // Inflated without a parent, so nothing is attached here; the caller places the
            // returned view in its container.
            mView = inflater.inflate(R.layout.fragment_more, null);

            ((TextView) mView.findViewById(R.id.tv_title)).setText("更多");

            mView.findViewById(R.id.rlyt_account).setOnClickListener(this);
            mView.findViewById(R.id.rlyt_recharge_card).setOnClickListener(this);
            mView.findViewById(R.id.rlyt_password).setOnClickListener(this);
            mView.findViewById(R.id.rlyt_dial_set).setOnClickListener(this);
            mView.findViewById(R.id.rlyt_system).setOnClickListener(this);
            mView.findViewById(R.id.rlyt_cooperation).setOnClickListener(this);
            mView.findViewById(R.id.rlyt_about).setOnClickListener(this);
            mView.findViewById(R.id.rlyt_invite).setOnClickListener(this);
        } else {
            // 标签重新显示时复用已有的View，先从原来的父控件中移除
            ViewGroup parent = (ViewGroup) mView.getParent();
            // A View can have only one parent. Returning it while it is still in the old container
            // would make adding it to the new one throw IllegalStateException.
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        return mView;
    }

    @Override
    public void onClick(View v) {
        // Every case either assigns target or returns, so target is set when the startActivity
        // call below is reached.
        Class<?> target;
        switch (v.getId()) {
            case R.id.rlyt_account:
                target = MyAccountActivity.class;
                break;
            case R.id.rlyt_recharge_card:
                target = PayCardActivity.class;
                break;
            case R.id.rlyt_password:
                target = ChangePasswordActivity.class;
                break;
            case R.id.rlyt_dial_set:
                target = DialSetActivity.class;
                break;
            case R.id.rlyt_system:
                target = SystemActivity.class;
                break;
            case R.id.rlyt_cooperation:
                target = CooperationActivity.class;
                break;
            case R.id.rlyt_about:
                target = AbountActivity.class;
                break;
            case R.id.rlyt_invite:
                target = InviteActivity.class;
                break;
            // Ids not listed here return without starting any activity.
            default:
                return;
        }
        // getActivity() serves as the context, so this relies on the fragment being attached when
        // the row is clicked.
        startActivity(new Intent(getActivity(), target));
    }
}
