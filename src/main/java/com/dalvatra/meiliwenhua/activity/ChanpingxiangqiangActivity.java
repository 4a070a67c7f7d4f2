/*
 * Shows one product's detail page. initViews loads the stored user and calls getData, which reads
 * the product and a "zan" string from the launching Intent and requests the full record. handler
 * binds the reply with Gson into goodsInfo and a comment list, passes each to one of two fragments
 * as arguments, shows the detail fragment and fills the header through setText. onClick switches
 * fragments, steps the quantity, toggles the collection through GoodsUtils and posts the quantity
 * to the cart endpoint, either only adding it (buyHandler) or with step_one=true so xiadanHandler
 * can open the order confirmation screen.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.CommentInfo;
import com.dalvatra.meiliwenhua.entity.GoodsInfo;
import com.dalvatra.meiliwenhua.entity.GoodsItemInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.fragment.ChanpingxiangqingFragment;
import com.dalvatra.meiliwenhua.fragment.DianpingFragment;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.GoodsUtils;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.ViewManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ChanpingxiangqiangActivity extends BaseActivity{

	static final int BUYNOW = 1;
	private TextView chubanshe;
	private ImageView dianping_img, goumai, addgouwuche, goods_img, xiangqing_img;
	private CheckBox shoucang;
	private Intent intent;
	private TextView title, xianjia, yuanjia, author, yuanshoujia, jifen,zhekou,vipzhekou;
	private RelativeLayout xiangqing, pinglun, jiahao, jianhao, back,go_gouwuche_ic;

	private GoodsItemInfo goodsItemInfo = new GoodsItemInfo();
	private GoodsInfo goodsInfo = new GoodsInfo();
	/**
	 * showFragmentContent hides whatever the two getInstance() calls return, not these fields, so
	 * switching tabs relies on those calls returning these same objects.
	 */
	private ChanpingxiangqingFragment chanpingxiangqingFragment = ChanpingxiangqingFragment.getInstance();
	private DianpingFragment dianpingFragment = DianpingFragment.getInstance();

	/**
	 * Filled from one detail reply and handed to the comment fragment as its "commentInfos"
	 * argument.
	 */
	private ArrayList<CommentInfo> commentInfos = new ArrayList<CommentInfo>();
	/**
	 * Copied from the Intent's "zan" extra; setText leaves the collection box unchecked only when
	 * it is "3" or "5", and checks it otherwise.
	 */
	private String zan;
	private FinalBitmap finalBitmap;
	private FinalHttp finalHttp;
	private FinalDb finalDb;
	/**
	 * Stays null when the local database holds no UserInfo row; the collection, cart and buy
	 * actions all test it.
	 */
	private UserInfo userInfo;
	private TextView num; // 数量
	/**
	 * Static, so every instance of this activity shares it; onResume resets it to 1, and the minus
	 * button never takes it below 1. Example: at 1, minus leaves 1; plus twice then gives 3 and
	 * num shows "3".
	 */
	private static int goodsNum = 0;
	/**
	 * The "data" map of the latest detail reply, kept so setText can read its "vipzk" entry.
	 */
	private HashMap<String, Object> data = new HashMap<String, Object>();
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chanpingxiangqing_activity);
		findViews();
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.go_gouwuche_ic:
			// Sets the page that MainFragmentActivity reads to 4 between registering this activity
			// with the application and calling removeActivity.
			AppApplication.instance.addActivity(this);
			MainFragmentActivity.page = 4;
			AppApplication.instance.removeActivity();
			break;

		case R.id.xihuan:
			// A CheckBox has already flipped its state when onClick runs, so checked means the
			// user just asked to collect and unchecked means remove; with no stored user nothing
			// is sent.
			if (userInfo != null) {
				GoodsUtils utils = new GoodsUtils(ChanpingxiangqiangActivity.this);
				if (shoucang.isChecked()) {
					utils.addCollection(userInfo.getUserId(),
							goodsInfo.getGoods_id(), goodsInfo.getCat_id(),shoucang);
				} else {
					// removeCollection takes a list of ids, so the single goods id is wrapped in a
					// one-element list.
					ArrayList<String> goodsid = new ArrayList<String>();
					goodsid.add(goodsInfo.getGoods_id());
					utils.removeCollection(userInfo.getUserId(), goodsid,shoucang);
				}
			}
			break;

		case R.id.jianhao:
			// Keeps the quantity at 1 or more.
			if (goodsNum > 1) {
				goodsNum--;
				num.setText(goodsNum + "");
			}
			break;
		case R.id.jiahao:
			goodsNum++;
			num.setText(goodsNum + "");
			break;
		case R.id.xiangqing:
			// Highlights the detail tab with an opaque colour, turns the comment tab white and
			// swaps both icons before showing the detail fragment; the pinglun case mirrors this.
			xiangqing.setBackgroundColor(0xfffe6599);
			pinglun.setBackgroundColor(0xffffffff);
			xiangqing_img.setBackgroundResource(R.drawable.goodsxx_yes_ic);
			dianping_img.setBackgroundResource(R.drawable.dianping_no_ic);
			showFragmentContent(chanpingxiangqingFragment);
			break;

		case R.id.pinglun:
			xiangqing.setBackgroundColor(0xffffffff);
			pinglun.setBackgroundColor(0xfffe6599);
			xiangqing_img.setBackgroundResource(R.drawable.goodsxx_no_ic);
			dianping_img.setBackgroundResource(R.drawable.dianping_yes_ic);
			showFragmentContent(dianpingFragment);
			break;
		case R.id.addgouwuche:
			// Offline, the click is ignored; online without a stored user, the login screen opens
			// instead.
			if(NetworkUtil.isNetworkConnected(this)){
		
				if(userInfo!=null){
					LoadingDialog.newInstance().show(this, "");
					System.out.println("http://www.shop.example/r/api/pay.php?act=addtocart&uid="+userInfo.getUserId()+"&goods_id="+goodsInfo.getGoods_id()+"&number="+num.getText());
					// The quantity is sent as num's current text, which the plus and minus buttons
					// and onResume keep equal to goodsNum; buyHandler reports the reply.
					finalHttp.getMap("http://www.shop.example/r/api/pay.php?act=addtocart&uid="+userInfo.getUserId()+"&goods_id="+goodsInfo.getGoods_id()+"&number="+num.getText(), buyHandler);
				}else{
					Intent intent=new Intent(ChanpingxiangqiangActivity.this,LoginActivity.class);
					startActivity(intent);
				}
			}
			break;
		case R.id.goumai:
			// Checks run in the reverse order from addgouwuche: without a user the login screen
			// opens even offline, while a user who is offline gets no response.
			if(userInfo!=null){
				if(NetworkUtil.isNetworkConnected(this)){
					LoadingDialog.newInstance().show(this, "");
					System.out.println("http://www.shop.example/r/api/pay.php?act=addtocart&uid="+userInfo.getUserId()+"&goods_id="+goodsInfo.getGoods_id()+"&number="+num.getText()+"&step_one=true");
					// The same request as adding to the cart plus step_one=true; xiadanHandler
					// opens the order confirmation when the reply's status is "1".
					finalHttp.getMap("http://www.shop.example/r/api/pay.php?act=addtocart&uid="+userInfo.getUserId()+"&goods_id="+goodsInfo.getGoods_id()+"&number="+num.getText()+"&step_one=true", xiadanHandler);
				}
			}else{
				Intent intent=new Intent(ChanpingxiangqiangActivity.this,LoginActivity.class);
				startActivity(intent);
			}
			
			break;
		default:
			break;
		}
	}

	@Override
	protected void findViews() {
		xiangqing = (RelativeLayout) findViewById(R.id.xiangqing);
		pinglun = (RelativeLayout) findViewById(R.id.pinglun);
		shoucang = (CheckBox) findViewById(R.id.xihuan);
		jiahao = (RelativeLayout) findViewById(R.id.jiahao);
		jianhao = (RelativeLayout) findViewById(R.id.jianhao);
		num = (TextView) findViewById(R.id.num);
		xiangqing_img = (ImageView) findViewById(R.id.image1);
		dianping_img = (ImageView) findViewById(R.id.image2);
		addgouwuche = (ImageView) findViewById(R.id.addgouwuche);
		goumai = (ImageView) findViewById(R.id.goumai);
		goods_img = (ImageView) findViewById(R.id.goods_img);
		back = (RelativeLayout) findViewById(R.id.back);

		title = (TextView) findViewById(R.id.title);
		xianjia = (TextView) findViewById(R.id.xianjia);
		yuanjia = (TextView) findViewById(R.id.yuanjia);
		author = (TextView) findViewById(R.id.author);
		yuanshoujia = (TextView) findViewById(R.id.yuanshoujia);
		jifen = (TextView) findViewById(R.id.jifen);
		zhekou = (TextView) findViewById(R.id.zhekou);
		chubanshe = (TextView) findViewById(R.id.chubanshe);
		vipzhekou=(TextView) findViewById(R.id.vipzhekou);
		go_gouwuche_ic=(RelativeLayout) findViewById(R.id.go_gouwuche_ic);
	
	}

	@Override
	protected void initViews() {
		finalBitmap=AppApplication.instance.getFinalBitmap();
		finalDb=AppApplication.instance.getFinalDb();
		finalHttp=AppApplication.instance.getFinalHttp();
		// The first UserInfo row, if there is one, is taken as the logged-in user.
		if(finalDb.findAll(UserInfo.class).size()>0){
			userInfo=finalDb.findAll(UserInfo.class).get(0);
		}
		jiahao.setOnClickListener(this);
		jianhao.setOnClickListener(this);
		xiangqing.setOnClickListener(this);
		pinglun.setOnClickListener(this);
		addgouwuche.setOnClickListener(this);
		goumai.setOnClickListener(this);
		back.setOnClickListener(this);
		
		go_gouwuche_ic.setOnClickListener(this);
		shoucang.setOnClickListener(this);

		// Runs after finalHttp is assigned above, because getData sends its request through it.
		getData();
	}
	

	


	@SuppressWarnings("unchecked")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what 0 is treated as a finished request and any other value as a timeout; the
			// loading dialog is dismissed on both paths.
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				if (msg.obj != null) {
					System.out.println(msg);
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					// Stored before the message test, so setText can later read "vipzk" from it.
					data=(HashMap<String,Object>)result.get("data");
					// An empty "message" marks success; any other message leaves the page unfilled
					// and shows nothing.
					if ("".equals(result.get("message"))) {
						HashMap<String, Object> goodsData = (HashMap<String, Object>) result
								.get("data");
						Gson gson = new Gson();
						// Round-trips the nested map through JSON so Gson can bind it to
						// GoodsInfo's fields.
						goodsInfo = gson.fromJson(gson.toJson(goodsData.get("goods")), GoodsInfo.class);
						// "goods_comment" is read either as an empty string, meaning no comments,
						// or as a list of maps, each turned back into JSON and parsed as a
						// CommentInfo.
						if (!"".equals(goodsData.get("goods_comment"))) {
							@SuppressWarnings("rawtypes")
							ArrayList<HashMap> commentMap = (ArrayList<HashMap>) goodsData
									.get("goods_comment");
							for (int i = 0; i < commentMap.size(); i++) {
								CommentInfo info = gson.fromJson(gson
										.toJson(commentMap.get(i)), CommentInfo.class);
								commentInfos.add(info);
							}
						}

						// Arguments are set on both fragments before showFragmentContent adds the
						// detail one to the container.
						Bundle bundle = new Bundle();
						bundle.putSerializable("goodsinfo", goodsInfo);
						chanpingxiangqingFragment.setArguments(bundle);
						Bundle bundle2 = new Bundle();
						bundle2.putSerializable("commentInfos", commentInfos);
						System.out.println("------------"+commentInfos);
						dianpingFragment.setArguments(bundle2);
						showFragmentContent(chanpingxiangqingFragment);
						setText();
					}
				} else {
					Toast.makeText(ChanpingxiangqiangActivity.this, "获取失败",
							1000).show();
				}
			} else {
				Toast.makeText(ChanpingxiangqiangActivity.this, "链接超时", 1000)
						.show();
				LoadingDialog.newInstance().dismiss();
			}
		}
	};

	/**
	 * Must run after handler has assigned goodsInfo and data, since it reads both.
	 */
	private void setText() {
		title.setText(goodsInfo.getGoods_name() + "");
		xianjia.setText(goodsInfo.getShop_price() + "");// 折扣价
		yuanjia.setText(goodsInfo.getMarket_price() + "");// 原价
		yuanshoujia.setText(goodsInfo.getMarket_price() + "");// 原售价
		jifen.setText(goodsInfo.getIntegral() + "");// 积分
		zhekou.setText(goodsInfo.getZk() + "折");//折扣
		vipzhekou.setText(data.get("vipzk")+"折");//vip折扣
		// A missing author or publisher shows an empty field rather than text.
		if (goodsInfo.getAuther() != null) {
			author.setText(goodsInfo.getAuther() + "");// 作者
		} else {
			author.setText("");
		}
		if (goodsInfo.getPublisher() != null) {
			chubanshe.setText(goodsInfo.getPublisher() + "");// 出版社
		} else {
			chubanshe.setText("");
		}
        if("3".equals(zan)||"5".equals(zan)){
        	shoucang.setChecked(false);
		}else{
			shoucang.setChecked(true);
		}  
	    
		// The image box is half the screen wide and a third taller than wide. Example: SCREEN_W
		// 1080 gives 540 by 540*4/3 = 720.
		ViewManager.setReLayoutParams(goods_img, BaseActivity.SCREEN_W / 2,
				BaseActivity.SCREEN_W / 2 * 4 / 3);
		finalBitmap.display(goods_img, "http://www.shop.example/"+goodsInfo.getGoods_thumb());
	}
	private void getData() {
		intent = getIntent();
		// Both extras are required; without either, or when offline, no request is sent and the
		// page stays empty.
		if (intent.getSerializableExtra("goodsinfo") != null
				&& intent.getStringExtra("zan") != null) {
			goodsItemInfo = (GoodsItemInfo) intent.getSerializableExtra("goodsinfo");
			zan = intent.getStringExtra("zan");
			if(NetworkUtil.isNetworkConnected(this)){
				LoadingDialog.newInstance().show(this, "");
				System.out.println("http://www.shop.example/profile/api/get_ecs_goods_Detailed_product.php?id="+goodsItemInfo.getId());
				finalHttp.getMap("http://www.shop.example/profile/api/get_ecs_goods_Detailed_product.php?id="+goodsItemInfo.getId(), handler);
			}
		}
	}

	/**
	 * Pops the top back-stack entry, adds the fragment to fragment_container only if it is not yet
	 * added, then hides both shared fragments and shows the requested one in one transaction, so
	 * one tab's content is visible at a time.
	 */
	public void showFragmentContent(Fragment fragment) {
		FragmentManager manager = getSupportFragmentManager();
		manager.popBackStack();
		FragmentTransaction ft = manager.beginTransaction();
		ft.setTransition(8192);
		if (!fragment.isAdded()) {
			ft.add(R.id.fragment_container, fragment);
		}
		ft.hide(ChanpingxiangqingFragment.getInstance())
				.hide(DianpingFragment.getInstance()).show(fragment).commit();

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Each return to the screen, including the first start after onCreate, resets the quantity
		// to 1.
		goodsNum = 1;
		num.setText(goodsNum + "");
	}
	private Handler buyHandler=new Handler(){
		 public void handleMessage(Message msg) {
			 if(msg.what==0){
				 LoadingDialog.newInstance().dismiss();
				 System.out.println(msg);
				 @SuppressWarnings("unchecked")
				HashMap<String, Object> dataMap=(HashMap<String, Object>) msg.obj;
				 // Both branches toast the reply's "data" field, so the user sees the server's own
				 // text whether the add worked or not.
				 if("1".equals(dataMap.get("status")+"")){
					 Toast.makeText(ChanpingxiangqiangActivity.this, dataMap.get("data")+"", 1000).show();
				 }else{
					 Toast.makeText(ChanpingxiangqiangActivity.this, dataMap.get("data")+"", 1000).show(); 
				 }
				 
			 }else{
				 Toast.makeText(ChanpingxiangqiangActivity.this, "链接超时", 1000).show();
				 LoadingDialog.newInstance().dismiss();
			 }
			 
		 }
	};
	private Handler xiadanHandler=new Handler(){
		 public void handleMessage(Message msg) {
			 if(msg.what==0){
				 System.out.println("checkout"+msg);
				 LoadingDialog.newInstance().dismiss();
				 @SuppressWarnings("unchecked")
				HashMap<String,Object> dataMap=(HashMap<String, Object>) msg.obj;
				 // A null reply only closes the loading dialog.
				 if(dataMap!=null){
					 if("1".equals(dataMap.get("status")+"")){
						 Intent intent=new Intent(ChanpingxiangqiangActivity.this,QuerendingdanActivity.class);
						// The whole reply map goes to the confirmation screen as the "order" extra
						// through the Serializable overload of putExtra.
						intent.putExtra("order", dataMap);
						startActivity(intent);
					 }else{
						 Toast.makeText(ChanpingxiangqiangActivity.this, "购买失败", 1000).show();
					 }
						 
					 
				 }
				  
			 }else{
				 Toast.makeText(ChanpingxiangqiangActivity.this, "链接超时", 1000).show();
				 LoadingDialog.newInstance().dismiss();
			 }
			 
		 }
	};
	
	
}
