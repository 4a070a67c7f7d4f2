/*
 * Runs the confirmation step for redeeming cart items with points. onCreate calls findViews and
 * then initViews, and initViews ends with getData. getData reads the PresentCartItem list from the
 * launching intent into goodsInfos, turns each item into a display row in dataList, and writes the
 * point total. The four receiver fields stay blank until the address screen returns with result
 * 200. onActivityResult then fills them from the first stored ReceiverInfo. Only after that does
 * the confirm button send the items' rec ids to the server, and handler shows the reply and closes
 * the screen on success.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.adapter.DuiHuanAdapter;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.IntegralOrderItem;
import com.dalvatra.meiliwenhua.entity.PresentCartItem;
import com.dalvatra.meiliwenhua.entity.ReceiverInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.HashMap;

public class CartduihuanActivity extends BaseActivity{
	private Intent intent;
	private NoScrollListView listview;
	private LinearLayout shouhuoxinxi;
	private RelativeLayout back;
	private TextView quyu, address, telephone, name,id_yjz;
	private Button fukuan;
	private DuiHuanAdapter adapter;
	/**
	 * Replaced by the list from the intent in getData; the confirm button later builds its rec id
	 * string from this list.
	 */
	private ArrayList<PresentCartItem> goodsInfos = new ArrayList<PresentCartItem>();

	private FinalBitmap finalBitmap;
	private FinalHttp finalHttp;
	/**
	 * Holds one map per item under the keys image, title, xianjia and num. The adapter is built on
	 * this same list, so rows added in getData appear after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> dataList= new ArrayList<HashMap<String, Object>>();
	private IntegralOrderItem integralOrderItem;
	private UserInfo userInfo;
	private ArrayList<HashMap<String, Object>> addressList;

	private FinalDb finalDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.querenduihuan_activity);
		findViews();
		initViews();
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId())
		{
		case R.id.back:           //返回
			finish();
			break;
		case R.id.shouhuoxinxi:   //收货信息
			intent = new Intent(this, XindizhiActivity.class);
			// Request code 100 must match the check in onActivityResult, which ignores every other
			// code.
			startActivityForResult(intent, 100);
			break;
		case R.id.fukuan://确认兑换
			if(NetworkUtil.isNetworkConnected(this))
			{
				// getData clears these four fields, and only onActivityResult fills them, so any
				// blank field means no receiver has been picked yet.
				if(quyu.getText().equals("")||address.getText().equals("")||
						name.getText().equals("")||telephone.getText().equals(""))
				{
					Toast.makeText(getApplicationContext(), "请填写收货地址", 1000).show();
				}
				else
				{
					LoadingDialog.newInstance().show(this, "");
					// Joins the rec ids with commas and no trailing comma, so ids 5, 8 and 9 give
					// "5,8,9". An empty list gives an empty string.
					String recids="";
					for(int i=0;i<goodsInfos.size();i++)
					{
						if(i!=(goodsInfos.size()-1))
						{
							recids=recids+goodsInfos.get(i).getRec_id()+",";
						}
						else
						{
							recids=recids+goodsInfos.get(i).getRec_id();
						}
					}
					System.out.println("http://shop.example/r/api/credit_goods.php?act=done&uid="+userInfo.getUserId()+"&recids="+recids);
					// The reply is delivered to handler, which also dismisses the loading dialog
					// shown above.
					finalHttp.getMap("http://shop.example/r/api/credit_goods.php?act=done&uid="+userInfo.getUserId()+"&recids="+recids, handler);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Created in a field initializer during construction, so it binds to the main thread's looper
	 * and may touch views and show toasts.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg) {
			// A what of 0 is treated as a reply whose obj is a map; any other value is reported as
			// a failed redemption.
			if(msg.what==0)
			{
				LoadingDialog.newInstance().dismiss();
				System.out.println(msg.obj);
				HashMap<String, Object> dataMap = (HashMap<String, Object>) msg.obj;
				System.out.println(dataMap);
				// The "" + prefix compares status as text, whether it arrives as a number or a
				// string. A missing status becomes "null" and takes the failure branch.
				if("1".equals(""+dataMap.get("status")))
				{
					Toast.makeText(CartduihuanActivity.this, "恭喜你兑换成功", 1000).show();
					finish();
				}
				else
				{
					Toast.makeText(CartduihuanActivity.this, ""+dataMap.get("data"), 1000).show();
				}
			}
			else
			{
				LoadingDialog.newInstance().dismiss();
				Toast.makeText(CartduihuanActivity.this, "兑换失败，请稍后重试", 1000).show();
			}
		};
	};

	@Override
	protected void findViews() {
		listview = (NoScrollListView) findViewById(R.id.dingdanlistview);
		shouhuoxinxi = (LinearLayout) findViewById(R.id.shouhuoxinxi);
		back = (RelativeLayout) findViewById(R.id.back);
		quyu = (TextView) findViewById(R.id.quyu);
		address = (TextView) findViewById(R.id.address);
		telephone = (TextView) findViewById(R.id.telephone);
		name = (TextView) findViewById(R.id.name);
		id_yjz= (TextView) findViewById(R.id.id_yjz);
		fukuan = (Button) findViewById(R.id.fukuan);
	}

	@Override
	protected void initViews() {
		finalDb=AppApplication.instance.getFinalDb();
		finalHttp=AppApplication.instance.getFinalHttp();
		finalBitmap=AppApplication.instance.getFinalBitmap();
		// userInfo is set only when a UserInfo row exists, and then it is the first row found.
		if(finalDb.findAll(UserInfo.class).size() > 0)
		{
			userInfo=finalDb.findAll(UserInfo.class).get(0);
		}
		adapter=new DuiHuanAdapter(this, dataList, finalBitmap);
		listview.setAdapter(adapter);
		// A ColorDrawable of 0 is fully transparent, which hides the list's press highlight.
		listview.setSelector(new ColorDrawable(0));
		shouhuoxinxi.setOnClickListener(this);
		back.setOnClickListener(this);
		fukuan.setOnClickListener(this);
		getData();
	}

	private void getData() {
		Intent intent=getIntent();
		if(intent.getSerializableExtra("goodsinfo")!=null)
		{
			goodsInfos=(ArrayList<PresentCartItem>)intent.getSerializableExtra("goodsinfo");
			// Sums points times quantity. Items of 100 points ×3 and 50 points ×1 give 350.
			int totalIntegral=0;
			if(goodsInfos.size()>0)
			{
				for(int i=0;i<goodsInfos.size();i++)
				{
					HashMap<String, Object> map= new HashMap<String, Object>();
					int num=0;
					try {
						num=Integer.parseInt(goodsInfos.get(i).getGoods_number());
					} catch (Exception e) {
						e.printStackTrace();
						// A quantity that cannot be parsed ends getData here. The total is then
						// not written, the adapter is not notified, and the field clearing below
						// is skipped.
						return;
					}
					int jifen=0;
					try {
						jifen=goodsInfos.get(i).getIntegral();
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					totalIntegral=totalIntegral+jifen*num;
					map.put("image", goodsInfos.get(i).getThumb_url());
					map.put("title", goodsInfos.get(i).getGoods_name());
					// Shows the per-unit points, not the line total.
					map.put("xianjia",goodsInfos.get(i).getIntegral()+"积分");
					map.put("num", "数量："+goodsInfos.get(i).getGoods_number());
					dataList.add(map);
				}
			}
			id_yjz.setText(totalIntegral+"");
			adapter.notifyDataSetChanged();
		}
		// Blanks the receiver fields, so the confirm check in onClick fails until an address is
		// picked.
		quyu.setText("");
		address.setText("");
		name.setText("");
		telephone.setText("");
	}


	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		if(100==arg0&&200==arg1)
		{
			if(finalDb.findAll(ReceiverInfo.class).size()>0)
			{
				ReceiverInfo receiverInfo=finalDb.findAll(ReceiverInfo.class).get(0);
				// Province and city are joined with a single space into the region field.
				quyu.setText(receiverInfo.getProvince()+" "+receiverInfo.getCity());
				address.setText(receiverInfo.getAddress());
				name.setText(receiverInfo.getConsignee());
				telephone.setText(receiverInfo.getMobile());
				
				
			}
		}
	}
}
