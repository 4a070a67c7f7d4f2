package com.dalvatra.meiliwenhua;

// Shows one fragment per RadioButton of a RadioGroup in one container, hiding the others.
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {
	private List<Fragment> fragments;
	private RadioGroup rgs;
	private FragmentActivity fragmentActivity;
	private int fragmentContentId;
	private int currentTab;
	private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;

	public FragmentTabAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments, int fragmentContentId,
			RadioGroup rgs) {
		this.fragments = fragments;
		this.rgs = rgs;
		this.fragmentActivity = fragmentActivity;
		this.fragmentContentId = fragmentContentId;

		// 默认显示第一页
		fragmentActivity.getSupportFragmentManager().beginTransaction().add(fragmentContentId, fragments.get(0))
				.commit();
		rgs.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// The tab index is the checked button's position among the group's children.
		for (int i = 0; i < rgs.getChildCount(); i++) {
			// RadioGroup.check() reports the same id twice; the tab is shown once.
			if (rgs.getChildAt(i).getId() == checkedId && i != currentTab) {
				showTab(i);
				if (onRgsExtraCheckedChangedListener != null) {
					onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(radioGroup, checkedId, i);
				}
				break;
			}
		}
	}

	private void showTab(int idx) {
		// Earlier switches are applied first, so isAdded() below is current.
		fragmentActivity.getSupportFragmentManager().executePendingTransactions();
		FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
		Fragment fragment = fragments.get(idx);
		if (!fragment.isAdded()) {
			ft.add(fragmentContentId, fragment);
		}
		for (int i = 0; i < fragments.size(); i++) {
			if (i != idx && fragments.get(i).isAdded()) {
				ft.hide(fragments.get(i));
			}
		}
		ft.show(fragment);
		ft.commitAllowingStateLoss();
		currentTab = idx;
	}

	public void setOnRgsExtraCheckedChangedListener(OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener) {
		this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChangedListener;
	}

	public interface OnRgsExtraCheckedChangedListener {
		void OnRgsExtraCheckedChanged(RadioGroup radioGroup, int checkedId, int index);
	}
}
