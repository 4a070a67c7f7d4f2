/*
 * Fragment that shows a product description. onCreateView inflates the layout and finds the
 * TextView, then fills it with the description of the GoodsInfo passed in the arguments Bundle
 * under "goodsinfo".
 */
package com.dalvatra.meiliwenhua.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.entity.GoodsInfo;

public class ChanpingxiangqingFragment extends BaseFragment {

    private static ChanpingxiangqingFragment instance;
    private TextView content;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chanpingxiangqing_fragment, null);
        findViews();
        initViews();
        return rootView;
    }

    /**
     * Creates one instance on the first call and returns that same one afterwards; the lock is
     * HomeFragment.class, the same monitor DianpingFragment.getInstance uses.
     */
    public static ChanpingxiangqingFragment getInstance() {
        if (instance == null) {
            synchronized (HomeFragment.class) {
                if (instance == null) {
                    instance = new ChanpingxiangqingFragment();
                }
            }
        }
        return instance;
    }

    @Override
    protected void findViews() {
        content = (TextView) rootView.findViewById(R.id.content);
    }

    @Override
    protected void initViews() {
        // Needs arguments holding a GoodsInfo under "goodsinfo"; with no Bundle, or no such entry,
        // this chain throws NullPointerException before any text is shown.
        GoodsInfo goodsInfo = (GoodsInfo) getArguments().getSerializable("goodsinfo");
        System.out.println("ChanpingxiangqingFragment" + goodsInfo);
        content.setText(goodsInfo.getGoods_desc());
    }
}
