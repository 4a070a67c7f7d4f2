package com.dalvatra.meiliwenhua.fragment;

// Base of family A's fragments: onCreateView inflates rootView, then calls findViews() and initViews().
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {

	protected View rootView;

	protected abstract void findViews();

	protected abstract void initViews();
}
