/*
 * Search entry screen: a text field and a search icon both open SousuoListActivity with the typed
 * text under the "keywords" extra. The keyboard's search action toggles the soft keyboard, trims
 * the text and rejects blank input with a toast, while the icon sends the text exactly as typed.
 * getInstance keeps one shared fragment until onDestroy clears it.
 */
package com.dalvatra.meiliwenhua.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.SousuoListActivity;
import com.dalvatra.meiliwenhua.util.StringUtil;

public class SousuoFragment extends BaseFragment implements View.OnClickListener {
	private ImageView sousuo_img;
	private EditText sousuo_edit;

	private static SousuoFragment instance;

	/**
	 * Creates the fragment lazily and returns the same one until onDestroy sets the field back to
	 * null.
	 */
	public static SousuoFragment getInstance() {

		if (instance == null) { //第一重检测
			synchronized (SousuoFragment.class) {
				if (instance == null) {
					instance = new SousuoFragment();
				}
			}
		}
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.sousuo_fragment, null);
		findViews();
		initViews();
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the shared field only if it still points to this fragment, so a newer instance
		// survives an older one's destroy.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	protected void findViews() {
		sousuo_img = (ImageView) rootView.findViewById(R.id.sousuo_img);
		sousuo_edit = (EditText) rootView.findViewById(R.id.sousuo_edit);
	}

	@Override
	protected void initViews() {
		sousuo_img.setOnClickListener(this);
		sousuo_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any other editor action falls through to return false and is left to default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (getActivity() != null) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					}else{
						// Without a host activity the action is reported as unhandled and no
						// search starts.
						return false;
					}
					
					// Trimming makes whitespace-only input count as empty; for example, "  tea "
					// is sent as "tea".
					String keywords = sousuo_edit.getText().toString().trim();
					if("".equals(keywords)){
						StringUtil.toast(getActivity(), "关键词不能为空!");
						return false;
					}else{
						Intent sousuo = new Intent(getActivity(), SousuoListActivity.class);
						sousuo.putExtra("keywords", keywords);
						startActivity(sousuo);
					}
					
					return true;
				}
				return false;
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sousuo_img:
			Intent sousuo = new Intent(getActivity(), SousuoListActivity.class);
			// Unlike the keyboard path, this sends the text untrimmed and possibly empty.
			sousuo.putExtra("keywords", sousuo_edit.getText()+"");
			startActivity(sousuo);
			break;

		default:
			break;
		}
	}

}
