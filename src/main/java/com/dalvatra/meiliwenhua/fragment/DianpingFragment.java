/*
 * Fragment that lists comments. onCreateView inflates the layout and finds the NoScrollListView.
 * initViews then clears the row selector and reads a CommentInfo list from the arguments. An inner
 * BaseAdapter binds each comment's user name, time and content into rows built from dianping_item,
 * using Entity as the per-row view cache.
 */
package com.dalvatra.meiliwenhua.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.entity.CommentInfo;
import com.dalvatra.meiliwenhua.widget.NoScrollListView;

import java.util.ArrayList;

public class DianpingFragment extends BaseFragment {

    private static DianpingFragment instance;
    private ArrayList<CommentInfo> dataList = new ArrayList<CommentInfo>();
    private NoScrollListView listView;
    private DianpingAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dianping_fragment, null);
        // findViews must run first, since initViews and getData use listView.
        findViews();
        initViews();
        return rootView;
    }

    public static DianpingFragment getInstance() {
        if (instance == null) {
            synchronized (HomeFragment.class) {
                if (instance == null) {
                    instance = new DianpingFragment();
                }
            }
        }
        return instance;
    }

    @Override
    protected void findViews() {
        listView = (NoScrollListView) rootView.findViewById(R.id.dianpinglistview);
    }

    @Override
    protected void initViews() {
        // Colour 0 is fully transparent ARGB, so pressed rows show no highlight.
        listView.setSelector(new ColorDrawable(0));

        getData();
    }

    private void getData() {
        // This clears only the list held before the reassignment below, and the Bundle's list then
        // replaces it; a missing "commentInfos" entry leaves dataList null, so size() throws.
        dataList.clear();
        dataList = (ArrayList<CommentInfo>) getArguments().getSerializable("commentInfos");
        // With an empty list no adapter is attached, so the freshly inflated list view stays
        // without one and shows no rows.
        if (dataList.size() > 0) {
            adapter = new DianpingAdapter(dataList, getActivity());
            listView.setAdapter(adapter);
        }
    }

    class DianpingAdapter extends BaseAdapter {
        Context context;
        ArrayList<CommentInfo> list;
        LayoutInflater inflater;

        public DianpingAdapter(ArrayList<CommentInfo> list, Context context) {
            this.context = context;
            this.list = list;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so an id follows the slot, not the comment, when the
            // list changes.
            return position;
        }

        /**
         * Rows are recycled. A new row is inflated and its three TextViews are cached in an Entity
         * set as its tag, while a reused row takes its Entity back from the tag; in that case the
         * Entity made at the top is discarded. Binding then runs for both paths, so stale text
         * from a recycled row is always overwritten.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Entity entity = new Entity();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dianping_item, null);
                entity.name = (TextView) convertView.findViewById(R.id.name);
                entity.time = (TextView) convertView.findViewById(R.id.time);
                entity.content = (TextView) convertView.findViewById(R.id.content);
                convertView.setTag(entity);
            } else {
                entity = (Entity) convertView.getTag();
            }

            entity.name.setText(list.get(position).getUser_name());
            entity.time.setText(list.get(position).getAdd_time());
            entity.content.setText(list.get(position).getContent());

            return convertView;
        }
    }

    class Entity {
        TextView name, time, content;
    }
}
