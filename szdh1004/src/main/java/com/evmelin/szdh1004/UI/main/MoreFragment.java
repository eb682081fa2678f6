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

    // 每一栏和它打开的界面
    private int[] mItemIds = { R.id.rlyt_account, R.id.rlyt_recharge_card, R.id.rlyt_password,
            R.id.rlyt_dial_set, R.id.rlyt_system, R.id.rlyt_cooperation, R.id.rlyt_about, R.id.rlyt_invite };
    /**
     * Must stay index-aligned with mItemIds: the row with mItemIds[i] opens mItemActivities[i], so
     * add, remove or reorder entries in both arrays together.
     */
    private Class[] mItemActivities = { MyAccountActivity.class,    //我的余额
            PayCardActivity.class,          //充值卡充值
            ChangePasswordActivity.class,   //修改密码
            DialSetActivity.class,          //拨号设置
            SystemActivity.class,           //系统通知
            CooperationActivity.class,      //合作加盟
            AbountActivity.class,           //关于我们
            InviteActivity.class };         //邀请好友

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept and reused on later calls. A reused view is first detached
        // from its old parent, because a view that still has a parent cannot be added to another
        // container.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_more, null);
            ((TextView) mView.findViewById(R.id.tv_title)).setText("更多");
            for (int id : mItemIds) {
                mView.findViewById(id).setOnClickListener(this);
            }
        } else {
            ViewGroup vp = (ViewGroup) mView.getParent();
            if (vp != null) {
                vp.removeView(mView);
            }
        }
        return mView;
    }

    @Override
    public void onClick(View v) {
        // Looks up the clicked id's position and opens the activity at the same index. Ids not in
        // mItemIds do nothing.
        for (int i = 0; i < mItemIds.length; i++) {
            if (v.getId() == mItemIds[i]) {
                Intent intent = new Intent(getActivity(), mItemActivities[i]);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
                break;
            }
        }
    }
}
