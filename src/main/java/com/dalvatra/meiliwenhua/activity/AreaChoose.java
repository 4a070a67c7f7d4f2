/*
 * Loads a bundled JSON asset of provinces, their cities and each city's areas, and lets the user
 * pick one level of it. The "type" extra chooses the level: "shueng" lists provinces, "city" lists
 * the cities of the province named in the "name" extra, and "address" lists the areas of the city
 * named there. Tapping a row returns the name, plus the id when the type matches, with result code
 * 10, 20 or 30, and then finishes. The parsed tree and the last shown city list are static, so
 * they carry over from one opening to the next within the process. Opening the "city" level before
 * the "address" level lets the area lookup search only the remembered cities.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.BaseActivity;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dto.areasDto;
import com.dalvatra.meiliwenhua.dto.cityDto;
import com.dalvatra.meiliwenhua.dto.shfDto;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名称：AreaChoose
 * 类描述： 地址选择
 */
public class AreaChoose extends BaseActivity{

    private TextView title;
    private ListView address;
    private ProvinceAdapter adapter;
    private CityAdapter cityAdapter;
    private AddressAdapter addressAdapter;

    private String type;
    /**
     * Parsed tree, filled at most once per process. Each entry holds its cities and their areas.
     * It survives across instances, so later openings skip parsing.
     */
    private static ArrayList<shfDto> dataAll = new ArrayList<>();
    /**
     * City list of the province last shown at the "city" level. The "address" level reads it, even
     * when that level is opened from a new instance.
     */
    private static List<cityDto> city = new ArrayList<>();
    @Override
    public void onClick(View v) {

    }

    @Override
    protected void findViews() {
        setContentView(R.layout.area_list);
        address = (ListView) findViewById(R.id.address);
        title = (TextView) findViewById(R.id.title);
    }

    @Override
    protected void initViews() {
        //判断有没有解析过数组
        if(dataAll.size()<=0){
            try {
                // If the asset can't be read, readLocalJson returns "" and this constructor throws
                // JSONException, which the catch below handles. Provinces added before an
                // exception stay in dataAll, and because dataAll is then non-empty, parsing is not
                // retried.
                JSONArray jsonObj = new JSONArray(readLocalJson(this, "areas.json"));
                // Each province object needs "id", "name" and "citys". Each city needs "id",
                // "name" and "areas", and each area needs "id" and "name". getString and
                // getJSONArray throw JSONException when a key is missing.
                for (int i = 0; i < jsonObj.length(); i++) {
                    shfDto shf = new shfDto();
                    JSONObject json = jsonObj.getJSONObject(i);
                    String id = json.getString("id");
                    shf.setId(id);
                    String shf_name = json.getString("name");
                    shf.setName(shf_name);
                    JSONArray array = json.getJSONArray("citys");
                    List<cityDto> citys = new ArrayList<cityDto>();
                    for (int i1 = 0; i1 < array.length(); i1++) {
                        //先搞出城市

                        cityDto city = new cityDto();
                        JSONObject goodjson = array.getJSONObject(i1);
                        String city_id = goodjson.getString("id");
                        city.setId(city_id);
                        String city_name = goodjson.getString("name");
                        city.setName(city_name);
                        JSONArray are = goodjson.getJSONArray("areas");
                        List<areasDto> areas = new ArrayList<areasDto>();
                        for (int i2 = 0; i2 < are.length(); i2++) {
                            JSONObject areaJson = are.getJSONObject(i2);
                            areasDto ar = new areasDto();
                            String ar_id = areaJson.getString("id");
                            ar.setId(ar_id);
                            String ar_name = areaJson.getString("name");
                            ar.setName(ar_name);
                            areas.add(ar);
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
        // A missing or unknown type matches no branch. The list then gets no adapter, and the
        // title keeps its layout text.
        type = getIntent().getStringExtra("type");
        if("shueng".equals(type)) {
            title.setText("请选择省份");
            adapter = new ProvinceAdapter(dataAll);
            address.setAdapter(adapter);
        }else if("city".equals(type)){
            title.setText("请选择城市");
            // The province name must be non-null, since name.equals is called on it. The loop does
            // not break, so with duplicate names the last match wins. If nothing matches, no
            // adapter is set and city keeps its earlier value.
            String name = getIntent().getStringExtra("name");
            for (int i = 0; i < dataAll.size(); i++) {
                if(name.equals(dataAll.get(i).getName())){
                    city = dataAll.get(i).getCitys();
                    cityAdapter = new CityAdapter(city);
                    address.setAdapter(cityAdapter);
                }
            }

        }else if("address".equals(type)){
            title.setText("请选择地址");
            // Here the name is a city name. The same null rule and the same last-match rule apply
            // to both searches below.
            String name = getIntent().getStringExtra("name");
            // When no province has been picked in this process, or the picked province has no city
            // of that name, every city of every province is searched by name instead.
            if(city!=null && city.size()>0){
                for (int i = 0; i < city.size(); i++) {
                    if(name.equals(city.get(i).getName())){
                        addressAdapter = new AddressAdapter(city.get(i).getAreas());
                        address.setAdapter(addressAdapter);
                    }
                }
            }
            // On a fresh instance this field is null unless the remembered-list search above found
            // the city. That makes this the fallback search.
            if (addressAdapter == null) {
                for (int i = 0; i < dataAll.size(); i++) {
                    for (int j = 0; j < dataAll.get(i).getCitys().size(); j++) {
                        if (name.equals(dataAll.get(i).getCitys().get(j).getName())) {
                            addressAdapter = new AddressAdapter(dataAll.get(i).getCitys().get(j).getAreas());
                            address.setAdapter(addressAdapter);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rows show province names. A tap returns the name, provinceId and the row position with
     * result code 10.
     */
    class ProvinceAdapter extends BaseAdapter {
        List<shfDto> addressItems;
        public ProvinceAdapter(List<shfDto> items){
            this.addressItems = items;
        }

        @Override
        public int getCount() {
            return addressItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the province. Data is read straight from addressItems
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.layout_item_address,parent,false);
                holder = new ViewHolder();
                holder.addTxt = (TextView) convertView.findViewById(R.id.address);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.addTxt.setText(addressItems.get(position).getName());
            final String provinceId = addressItems.get(position).getId();
            // The listener is set again on every bind, so a recycled row reports the province it
            // now shows, not the one it was inflated for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // "address" is always put, but setResult runs only when the type matches.
                    // Otherwise the caller gets the default canceled result with no data.
                    intent.putExtra("address",addressItems.get(position).getName());
                    if("shueng".equals(type)) {
                        intent.putExtra("provinceId", provinceId);
                        intent.putExtra("pos", position);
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
     * Same row handling as ProvinceAdapter, but for cities. A tap returns the name and cityId with
     * result code 20.
     */
    class CityAdapter extends BaseAdapter {
        List<cityDto> addressItems;
        public CityAdapter(List<cityDto> items){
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
            ViewHolder holder;
            if (convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.layout_item_address,parent,false);
                holder = new ViewHolder();
                holder.addTxt = (TextView) convertView.findViewById(R.id.address);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.addTxt.setText(addressItems.get(position).getName());
            final String cityId = addressItems.get(position).getId();
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("address",addressItems.get(position).getName());
                    if("city".equals(type)) {
                        intent.putExtra("cityId", cityId);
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
     * Same row handling as ProvinceAdapter, but for areas. A tap returns the name and addressId
     * with result code 30.
     */
    class AddressAdapter extends BaseAdapter {
        List<areasDto> addressItems;
        public AddressAdapter(List<areasDto> items){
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
            ViewHolder holder;
            if (convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.layout_item_address,parent,false);
                holder = new ViewHolder();
                holder.addTxt = (TextView) convertView.findViewById(R.id.address);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.addTxt.setText(addressItems.get(position).getName());
            final String addressId = addressItems.get(position).getId();
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("address",addressItems.get(position).getName());
                    if("address".equals(type)) {
                        intent.putExtra("addressId",addressId );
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
     * Reads a whole asset as UTF-8 text. The buffer is sized from available() and filled with one
     * read call. Any exception is swallowed and "" is returned, so callers can't tell a failure
     * from an empty file.
     */
    public static String readLocalJson(Context context, String fileName) {
        String resultString = "";
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().getAssets()
                    .open(fileName);
            int size = inputStream.available();

            byte[] buffer = new byte[size];

            inputStream.read(buffer);

            resultString = new String(buffer, "UTF-8");
        } catch (Exception e) {
        } finally {
            // Closing in finally releases the stream on the error path too. Errors from close are
            // ignored.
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
