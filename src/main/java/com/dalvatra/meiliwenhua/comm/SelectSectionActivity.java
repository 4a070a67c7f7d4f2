/*
 * Loads the list of sections from the server and returns the tapped one to the screen that started
 * it. onCreate sets the layout and starts the request; the handler turns the reply's data into
 * infolist with Gson and installs an infoAdapter over it; a tap puts selId and selName on the
 * result and finishes, which NewTopicActivity reads in onActivityResult.
 */
package com.dalvatra.meiliwenhua.comm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.data.SectionCatInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 板块类别选择
 * 
 * 
 */
public class SelectSectionActivity extends BaseActivity {
    private ListView list;
    /**
     * Replaced wholesale when the reply arrives; the click listener indexes this field, and the
     * adapter holds the same list.
     */
    private ArrayList<SectionCatInfo> infolist = new ArrayList<SectionCatInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化布局
        setContentView(R.layout.activity_select_section);

        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.tvTopTitle)).setText("选择板块");

        findViewById(R.id.ivTopBack).setOnClickListener(this);
        list = (ListView) findViewById(R.id.list);

        // The request is asynchronous, so setting the item listener afterwards still comes before
        // any rows exist.
        getdata();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reuses the launching intent as the result, adding the chosen section's id and
                // name as extras.
                Intent intent = getIntent();
                intent.putExtra("selId", infolist.get(i).id);
                intent.putExtra("selName", infolist.get(i).name);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Without a network only a toast is shown and the list stays empty; otherwise an empty field
     * map is posted and the reply arrives on handler.
     */
    private void getdata() {
        if (ServerUrl.isNetworkConnected(this)) {
            try {
                showWaitingView();

                //组参数
                HashMap<String,String> fields = new HashMap<String,String>();
                postMap("http://server.example:8080/mlwh-app/addbbs/getAllSection.do", fields, handler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (this != null) {
                shortToast("网络连接不可用");
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivTopBack: //返回
                finish();
                break;

            default:
                break;
        }
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            hideWaitingView();
            switch (msg.what) {
                case 0:
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    try {
                        String code = "" + result.get("resultCode");    //返回码

                        if ("1".equals(code)) {
                            Gson gson = new Gson();
                            // The reply's data is already parsed into plain objects, so it is
                            // written back to JSON and read again as a typed SectionCatInfo list;
                            // a missing data key gives a null list, which the adapter counts as
                            // zero rows.
                            infolist = gson.fromJson(gson.toJson(result.get("data")), new TypeToken<List<SectionCatInfo>>() {}.getType());
                            list.setAdapter(new infoAdapter(SelectSectionActivity.this, infolist));
                        } else {
                            if (SelectSectionActivity.this != null) {
                                String data = "" + result.get("resultMsg");    //返回值
                                shortToast(data);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        shortToast("抱歉数据异常");
                    }
                    break;
                default:
                    if (this != null) {
                        shortToast("网路不给力!");
                    }
                    break;
            }
        };
    };

    /**
     * Reads rows straight from the list it was given, one text line per section.
     */
    private class infoAdapter extends BaseAdapter {

        private ArrayList<SectionCatInfo> list;
        private Context context;
        private LayoutInflater inflater;

        public infoAdapter(Context context, ArrayList<SectionCatInfo> list) {
            this.context = context;
            this.list = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (list == null || list.size() <= 0) {
                return 0;
            }
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null; getView and the click listener read the list directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates a row only when there is no recycled view, keeping its TextView in a holder
            // set as the tag so reused rows skip the lookup.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.layout_section_item, null);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SectionCatInfo info = list.get(position);

            // Concatenation shows "null" for a section without a name instead of throwing.
            holder.tvName.setText("" + info.name);

            return convertView;
        }

        class ViewHolder {
            TextView tvName;
        }
    }
}
