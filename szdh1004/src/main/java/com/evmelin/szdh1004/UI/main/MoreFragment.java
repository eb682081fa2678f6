package com.evmelin.szdh1004.UI.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmelin.szdh1004.R;
import com.evmelin.szdh1004.UI.activity.AbountActivity;
import com.evmelin.szdh1004.UI.activity.ChangePasswordActivity;
import com.evmelin.szdh1004.UI.activity.CooperationActivity;
import com.evmelin.szdh1004.UI.activity.DialSetActivity;
import com.evmelin.szdh1004.UI.activity.InviteActivity;
import com.evmelin.szdh1004.UI.activity.MyAccountActivity;
import com.evmelin.szdh1004.UI.activity.PayCardActivity;
import com.evmelin.szdh1004.UI.activity.SystemActivity;

/**
 * 更多页面
 *
 */
public class MoreFragment extends Fragment implements View.OnClickListener {
    private View mView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_more, null);
            ((TextView) mView.findViewById(R.id.tv_title)).setText("更多");
            int[] ids = { R.id.rlyt_account, R.id.rlyt_recharge_card, R.id.rlyt_password, R.id.rlyt_dial_set,
                    R.id.rlyt_system, R.id.rlyt_cooperation, R.id.rlyt_about, R.id.rlyt_invite };
            for (int id : ids) {
                mView.findViewById(id).setOnClickListener(this);
            }
        } else {
            ViewGroup vp = (ViewGroup) mView.getRootView();
            vp.removeView(mView);
        }
        return mView;
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.rlyt_account:     /*我的余额*/
                intent = new Intent(getActivity(), MyAccountActivity.class);
                break;
            case R.id.rlyt_recharge_card:   /*充值卡充值*/
                intent = new Intent(getActivity(), PayCardActivity.class);
                break;
            case R.id.rlyt_password:    /*修改密码*/
                intent = new Intent(getActivity(), ChangePasswordActivity.class);
                break;
            case R.id.rlyt_dial_set:    /*拨号设置*/
                intent = new Intent(getActivity(), DialSetActivity.class);
                break;
            case R.id.rlyt_system:      /*系统通知*/
                intent = new Intent(getActivity(), SystemActivity.class);
                break;
            case R.id.rlyt_cooperation: /*合作加盟*/
                intent = new Intent(getActivity(), CooperationActivity.class);
                break;
            case R.id.rlyt_about:       /*关于我们*/
                intent = new Intent(getActivity(), AbountActivity.class);
                break;
            case R.id.rlyt_invite:      /*邀请好友*/
                intent = new Intent(getActivity(), InviteActivity.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
        }
    }
}
