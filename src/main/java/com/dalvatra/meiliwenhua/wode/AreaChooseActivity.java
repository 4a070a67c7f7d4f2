/*
 * Lets the user pick a province, a city or a district from a list, depending on the "type" string
 * extra, and returns the pick to the calling activity as a result. The province, city and district
 * tree is parsed from the areas.json asset into the static dataAll list and kept for the life of
 * the process, so later instances reuse it. In "city" mode the named province's cities are also
 * stored in the static city field, which a later "address" instance searches before falling back
 * to every province. Each of the three adapters shows names in the same row layout. On a tap, each
 * sets a result code of 10, 20 or 30 with the chosen name and id, then finishes.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.data.areasDto;
import com.dalvatra.meiliwenhua.data.cityDto;
import com.dalvatra.meiliwenhua.data.shfDto;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaChooseActivity extends BaseFragmentActivity {
    private ListView address;
    private TextView title;
    private String type;
    private ProvinceAdapter adapter;
    private CityAdapter cityAdapter;
    private AddressAdapter addressAdapter;
    /**
     * Province tree shared by every instance; initView fills it only while it is empty, so later
     * instances skip reading the asset.
     */
    private static ArrayList<shfDto> dataAll = new ArrayList<shfDto>();
    /**
     * City list of the province last shown in "city" mode; it stays set across instances, so an
     * "address" screen opened afterwards can look the city up here first.
     */
    private static List<cityDto> city = new ArrayList<cityDto>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.area_list);
        initView();
    }

    protected void initView() {
        address = (ListView)findViewById(R.id.address);
        title = (TextView)findViewById(R.id.title);
        if (dataAll.size() <= 0) {
            try {
                // Each province object carries "id", "name" and a "citys" array, and each city
                // carries "id", "name" and an "areas" array of id and name objects, hence three
                // nested loops. A missing key or malformed text throws JSONException, which is
                // only logged, leaving the list with whatever provinces were added before the
                // failure.
                JSONArray jsonObj = new JSONArray(readLocalJson(this,"areas.json"));
                for (int i = 0 ; i < jsonObj.length() ; i++) {
                    shfDto shf = new shfDto();
                    JSONObject json = jsonObj.getJSONObject(i);
                    shf.setId(json.getString("id"));
                    shf.setName(json.getString("name"));
                    JSONArray array = json.getJSONArray("citys");

                    List<cityDto> citys = new ArrayList<>();
                    for (int j = 0 ; j < array.length() ; j++) {
                        cityDto city = new cityDto();
                        JSONObject goodjson = array.getJSONObject(j);
                        city.setId(goodjson.getString("id"));
                        city.setName(goodjson.getString("name"));
                        JSONArray are = goodjson.getJSONArray("areas");
                        List<areasDto> areas = new ArrayList<>();
                        for (int k = 0 ;  k < are.length() ; k++) {
                            JSONObject object = are.getJSONObject(k);
                            areasDto area = new areasDto();
                            area.setId(object.getString("id"));
                            area.setName(object.getString("name"));
                            areas.add(area);
                        }
                        city.setAreas(areas);
                        citys.add(city);
                    }
                    shf.setCitys(citys);
                    dataAll.add(shf);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // The mode string decides both the title and which adapter fills the list; any other
        // value, or no extra at all, leaves the list without an adapter.
        type = this.getIntent().getStringExtra("type");
        if ("shueng".equals(type)) {
            title.setText("请选择省份");
            adapter = new ProvinceAdapter(dataAll);
            address.setAdapter(adapter);
        } else if ("city".equals(type)) {
            title.setText("请选择城市");
            String name = this.getIntent().getStringExtra("name");
            // Matches the province by exact name from the "name" extra; if several provinces share
            // a name, the last one wins because the adapter is replaced on each match.
            for (int i = 0; i < dataAll.size(); i++){
                if (name.equals(dataAll.get(i).getName())) {
                    city = dataAll.get(i).getCitys();
                    cityAdapter = new CityAdapter(city);
                    address.setAdapter(cityAdapter);
                }
            }

        } else if ("address".equals(type)){
            title.setText("请选择地址");
            String name = this.getIntent().getStringExtra("name");
            // First looks in the cached city list from an earlier "city" screen, matching by exact
            // city name.
            if (city != null && city.size() > 0) {
                for (int i = 0; i < city.size(); i++){
                    if (name.equals(city.get(i).getName())) {
                        addressAdapter = new AddressAdapter(city.get(i).getAreas());
                        address.setAdapter(addressAdapter);
                    }
                }
            }
            // No match in the cache, for example after a process restart when city is still an
            // empty list, so every city of every province is scanned; a city name repeated in two
            // provinces resolves to the last one found.
            if (addressAdapter == null) {
                for (int i = 0; i < dataAll.size(); i++){
                    for (int j = 0 ; j < dataAll.get(i).getCitys().size();j++) {
                        if (name.equals(dataAll.get(i).getCitys().get(j).getName())) {
                            addressAdapter = new AddressAdapter(dataAll.get(i).getCitys().get(j).getAreas());
                            address.setAdapter(addressAdapter);
                        }
                    }

                }
            }
        }
    }

    @Override
    public void onClick(View arg0) {

    }
    /**
     * Lists provinces; tapping a row returns the province name, its id and its list position with
     * result code 10 when the screen is in province mode.
     */
    class ProvinceAdapter extends BaseAdapter {
        List<shfDto> addressItems;
        public ProvinceAdapter(List<shfDto> items) {
            this.addressItems = items;
        }
        @Override
        public int getCount() {
            return addressItems.size();
        }
        /**
         * Returns the position rather than the province, so code reading items must index
         * addressItems itself.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in their tag instead of looking the
            // TextView up again.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.layout_item_address, parent, false);
                holder = new ViewHolder();
                holder.addTxt = (TextView) convertView.findViewById(R.id.address);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.addTxt.setText(addressItems.get(position).getName());
            final String provinceId = addressItems.get(position).getId();

            // A new listener is set on every bind, so a recycled row always reports the position
            // it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("address",addressItems.get(position).getName());
                    // Outside province mode no result is set, so the caller receives the default
                    // cancelled result and these extras are dropped.
                    if ("shueng".equals(type)) {
                        intent.putExtra("provinceId",provinceId);
                        intent.putExtra("pos",position);
                        setResult(10, intent);
                    }
                     finish();
                }
            });
            return convertView;
        }
        private class ViewHolder {
            public TextView addTxt;
        }
    }
    /**
     * Same pattern for cities: result code 20 carries the city name and cityId.
     */
    class CityAdapter extends BaseAdapter {
        List<cityDto> addressItems;
        public CityAdapter(List<cityDto> items) {
            this.addressItems = items;
        }
        @Override
        public int getCount() {
            return addressItems.size();
        }
        @Override
        public Object getItem(int position) {
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.layout_item_address, parent, false);
                holder = new ViewHolder();
                holder.addTxt = (TextView) convertView.findViewById(R.id.address);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.addTxt.setText(addressItems.get(position).getName());
            final String cityId = addressItems.get(position).getId();

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent();
                    intent.putExtra("address",addressItems.get(position).getName());
                    if ("city".equals(type)) {
                        intent.putExtra("cityId",cityId);
                        setResult(20, intent);
                    }
                    finish();
                }
            });
            return convertView;
        }
        private class ViewHolder {
            public TextView addTxt;
        }
    }
    /**
     * Same pattern for districts: result code 30 carries the district name and addressId.
     */
    class AddressAdapter extends BaseAdapter {
        List<areasDto> addressItems;
        public AddressAdapter(List<areasDto> items) {
            this.addressItems = items;
        }
        @Override
        public int getCount() {
            return addressItems.size();
        }
        @Override
        public Object getItem(int position) {
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(
                        R.layout.layout_item_address, parent, false);
                holder = new ViewHolder();
                holder.addTxt = (TextView) convertView.findViewById(R.id.address);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.addTxt.setText(addressItems.get(position).getName());

            final String addressId = addressItems.get(position).getId();
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("address",addressItems.get(position).getName());
                    if ("address".equals(type)) {
                        intent.putExtra("addressId",addressId);
                         setResult(30, intent);
                    }
                    finish();
                }
            });
            return convertView;
        }
        private class ViewHolder {
            public TextView addTxt;
        }
    }
    /**
     * Reads a whole asset file into a UTF-8 string, sizing the buffer from available() and filling
     * it with a single read; any exception leaves the result as the empty string it starts with,
     * and failures while closing are ignored.
     */
    public static String readLocalJson(Context context, String fileName) {

        String resultString = "";
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().getAssets().open(fileName);

            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            resultString = new String(buffer, "UTF-8");

        } catch (Exception e) {
        } finally {
            // The stream is still null if open() threw, so only a stream that was actually opened
            // gets closed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return resultString;
    }
}
