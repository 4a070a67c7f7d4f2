/*
 * Collects friend-search criteria from two text fields and a set of radio buttons, then opens
 * SousuoHaoyouActivity with them. The search button calls searchFriends, which packs the criteria
 * into a HashMap. That map is sent as the Serializable "fields" extra, which SousuoHaoyouActivity
 * reads back.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.dalvatra.meiliwenhua.R;

import java.util.HashMap;

public class TianjiahaoyouActivity extends BaseActivity{
	private ImageView back;
	private Button btnsearch;
	private EditText etfind,etxuexiao;
	private RadioButton rb_male_userinfo,rb_secret_userinfo,rb12,rb17,rb23;
	private int sex,age;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tianjiahaoyou_activity);
		findViews();
		initViews();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btnsearch:
			searchFriends();
			break;
		default:
			break;
		}
	}

	private void searchFriends() {
		// The keys name, school, sex and age are the ones SousuoHaoyouActivity puts into its
		// query. Every value is a string.
		HashMap<String, Object> fields=new HashMap<String, Object>();
		fields.put("name",etfind.getText().toString());
		fields.put("school",etxuexiao.getText().toString());
		// Only the male button gives sex "1". Any other choice, including the secret one, gives
		// "0".
		if(rb_male_userinfo.isChecked()){
			fields.put("sex", "1");
		}else{
			fields.put("sex","0");
		}
		// The age buttons map to "1", "2" or "3". rb23 and the case where none is checked both
		// give "3".
		if(rb12.isChecked()){
			fields.put("age", "1");
		}else if(rb17.isChecked()){
			fields.put("age", "2");
		}else{
			fields.put("age", "3");
		}
		Intent intent=new Intent(this,SousuoHaoyouActivity.class);
		intent.putExtra("fields", fields);
		startActivity(intent);
	}

	@Override
	protected void findViews() {
		back=(ImageView) findViewById(R.id.back);
		btnsearch=(Button) findViewById(R.id.btnsearch);
		etfind=(EditText) findViewById(R.id.etfind);
		etxuexiao=(EditText) findViewById(R.id.etxuexiao);
		rb_male_userinfo=(RadioButton) findViewById(R.id.rb_male_userinfo);
		rb_secret_userinfo=(RadioButton) findViewById(R.id.rb_secret_userinfo);
		rb12=(RadioButton) findViewById(R.id.rb12);
		rb17=(RadioButton) findViewById(R.id.rb17);
		rb23=(RadioButton) findViewById(R.id.rb23);
	}

	@Override
	protected void initViews() {
		back.setOnClickListener(this);
		btnsearch.setOnClickListener(this);
	}

}
