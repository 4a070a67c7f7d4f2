/*
 * Personal-center screen: a single shared fragment shows a menu of rows, each opening another
 * screen, with a header built from the user row cached in the local database. On creation it reads
 * that cached row and, if one exists and the network is up, requests the full profile and a VIP
 * flag for that user id. The profile reply replaces the cached row and redraws the header, and
 * onResume repeats the profile request on each return. The scanner result and the logout dialog
 * feed the same cached user and the "isLogin" preference, which the profile reply checks before
 * writing.
 */
package com.dalvatra.meiliwenhua.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.DingdanzhongxinActivity;
import com.dalvatra.meiliwenhua.activity.GerenziliaoActivity;
import com.dalvatra.meiliwenhua.activity.LoginActivity;
import com.dalvatra.meiliwenhua.activity.RcrwActivity;
import com.dalvatra.meiliwenhua.activity.SheQuHomeActivity;
import com.dalvatra.meiliwenhua.activity.ShezhiActivity;
import com.dalvatra.meiliwenhua.activity.TougaoguanliActivity;
import com.dalvatra.meiliwenhua.activity.WodeshoucangActivity;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.DialogTools;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.UserUtils;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One listener serves every clickable row; onClick tells them apart by view id, so the ids bound
 * in findViews must match the case labels.
 */
public class GerenzhongxinFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Shared instance handed out by getInstance; onDestroy clears it only while it still refers to
	 * the fragment being destroyed.
	 */
	private static GerenzhongxinFragment	instance;

	/** 基本信息 **/
	private RelativeLayout					jbxx;

	/** 投稿管理 **/
	private RelativeLayout					tggl;

	/** 我的收藏 **/
	private RelativeLayout					wdsc;

	/** 每日任务 **/
	private RelativeLayout					rcrw;

	/** 设置 **/
	private RelativeLayout					yssz;

	/** 订单中心 **/
	private RelativeLayout					ddzx;

	/** 兑换记录 **/
	private RelativeLayout					dhjl;

	/** 我的空间 **/
	private RelativeLayout					wdkj;

	/** 安全退出 **/
	private RelativeLayout					aqtc;

	/** 扫描二维码 **/
	private RelativeLayout					saomiao;

	/** 个人头像 **/
	private ImageView						touxiang;
	
	/** vip **/
	private ImageView						ivlevel;

	/** 用户名称 **/
	private TextView						name;

	/** 用户等级 **/
	private TextView						level;

	/** 用户积分 **/
	private TextView						integral;

	/** 经验值 **/
	private TextView						balance;

	private FinalBitmap						finalBitmap;

	private FinalDb							finalDb;

	private FinalHttp						finalHttp;

	private DialogTools						dialogTools;

	private UserInfo						userInfo;

	

	/**
	 * Returns the same fragment on every call until onDestroy clears the field; the second null
	 * check inside the lock keeps two threads that both saw null from each creating one.
	 */
	public static GerenzhongxinFragment getInstance()
	{
		if (instance == null)
		{
			// 设计模式 -> 单例设计模式(线程是否安全)
			synchronized (GerenzhongxinFragment.class)
			{
				if (instance == null)
					instance = new GerenzhongxinFragment();
			}
		}
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// findViews must run before initViews, because initViews attaches listeners to the views
		// found here.
		rootView 		= inflater.inflate(R.layout.gerenzhongxin_fragment, null);
		findViews();
		initViews();
		return rootView;
	}

	/**
	 * Receives the getMap reply for the profile request: what == 0 carries the parsed map in obj,
	 * and any other code is reported as a connection timeout.
	 */
	private Handler	handler	= new Handler() {
								@SuppressWarnings("unchecked")
								public void handleMessage(Message msg)
								{
									if (msg.what == 0)
									{
										LoadingDialog.newInstance().dismiss();
										HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
										// If the user logged out while the request was in flight,
										// the reply is dropped so the cleared cache is not written
										// back.
										if (!AppApplication.instance.mPreferences.getBoolean("isLogin", false)) return;
										if ("success".equals(data.get("result")))
										{
											// Only the first entry of the "data" list is read, so
											// a success reply is expected to hold at least one
											// user record.
											ArrayList<HashMap<String, Object>> userData = (ArrayList<HashMap<String, Object>>) data.get("data");

											// Deleting before saving keeps the table at one row,
											// which every reader here takes as get(0).
											finalDb.deleteAll(UserInfo.class);
											UserInfo userInfo = new UserInfo();
											// "" + value turns a missing entry into the text
											// "null" rather than an empty string.
											userInfo.setUserId("" + userData.get(0).get("user_id"));
											userInfo.setEmail("" + userData.get(0).get("email"));
											userInfo.setLoginName("" + userData.get(0).get("user_name"));
											userInfo.setPassword("" + userData.get(0).get("password"));

											// Sex codes: "0" maps to 保密, "1" to 男, and any other
											// value, including a missing one, to 女.
											if ("0".equals("" + userData.get(0).get("sex")))
											{
												userInfo.setSex("保密");
											}
											else if ("1".equals("" + userData.get(0).get("sex")))
											{
												userInfo.setSex("男");
											}
											else
											{
												userInfo.setSex("女");
											}
											userInfo.setBirthday("" + userData.get(0).get("birthday"));

											try
											{
												userInfo.setUser_money("" + userData.get(0).get("user_money"));
												userInfo.setFrozen_money("" + userData.get(0).get("frozen_money"));
											}
											catch (Exception e)
											{
												e.printStackTrace();
												userInfo.setUser_money("0.0");
												userInfo.setFrozen_money("0.0");
											}
											userInfo.setPay_points("" + userData.get(0).get("pay_points"));
											userInfo.setRank_points("" + userData.get(0).get("rank_points"));
											userInfo.setExperience_points("" + userData.get(0).get("experience_points"));
											userInfo.setAddress_id("" + userData.get(0).get("address_id"));
											userInfo.setSalt("" + userData.get(0).get("salt"));
											userInfo.setName("" + userData.get(0).get("nickname"));
											userInfo.setQq("" + userData.get(0).get("qq"));
											userInfo.setSignature("" + userData.get(0).get("signature"));
											userInfo.setPhone("" + userData.get(0).get("mobile_phone"));
											// The test matches only when the server sent the
											// literal text "null"; that value is stored as an
											// empty string.
											if ("null".equals(userData.get(0).get("bloodtype")))
											{
												userInfo.setBloodtype("");
											}
											else
											{
												userInfo.setBloodtype("" + userData.get(0).get("bloodtype"));
											}

											if ("null".equals(userData.get(0).get("seniormiddle")))
											{
												userInfo.setSchool("");
											}
											else
											{
												userInfo.setSchool("" + userData.get(0).get("seniormiddle"));
											}

											if ("".equals(userData.get(0).get("homeadder")))
											{
												userInfo.setHometown("");
											}
											else
											{
												userInfo.setHometown("" + userData.get(0).get("homeadder"));
											}

											userInfo.setImage("" + userData.get(0).get("imgurl"));

											if ("null".equals(userData.get(0).get("relationship")))
											{
												userInfo.setRelationship("");
											}
											else
											{
												userInfo.setRelationship("" + userData.get(0).get("relationship"));
											}

											finalDb.save(userInfo);

											// setTextView re-reads the row just saved from the
											// database rather than using this local object.
											setTextView();
										}
										else
										{
											// The fragment may be detached by the time the reply
											// arrives, so the toast needs a live activity.
											if (getActivity() != null)
											{
												Toast.makeText(getActivity(), "获取失败", 1000).show();
											}
										}
									}
									else
									{
										if (getActivity() != null)
										{
											Toast.makeText(getActivity().getApplicationContext(), "连接超时", 1000).show();
										}
									}
								};
							};
	
	/**
	 * Shows the VIP badge only when the reply body, trimmed, equals "yes"; failed requests and
	 * other bodies leave the badge as the layout set it.
	 */
	private Handler	vipHandler	= new Handler() {
								public void handleMessage(Message msg)
								{
									if (msg.what == 0)
									{							
										if ("yes".equals(((String) msg.obj).trim()))
										{
											ivlevel.setVisibility(View.VISIBLE);
										}
									}
								};
							};

	@Override
	protected void findViews()
	{
		jbxx 		= (RelativeLayout) 	rootView.findViewById(R.id.jbxx);
		// This row carries the id cggl and the one below carries dhzx, which are the labels
		// onClick switches on.
		tggl 		= (RelativeLayout) 	rootView.findViewById(R.id.cggl);
		wdsc 		= (RelativeLayout) 	rootView.findViewById(R.id.wdsc);
		rcrw 		= (RelativeLayout) 	rootView.findViewById(R.id.rcrw);
		yssz 		= (RelativeLayout) 	rootView.findViewById(R.id.yssz);
		ddzx 		= (RelativeLayout) 	rootView.findViewById(R.id.ddzx);
		dhjl 		= (RelativeLayout) 	rootView.findViewById(R.id.dhzx);
		wdkj 		= (RelativeLayout) 	rootView.findViewById(R.id.wdkj);
		aqtc 		= (RelativeLayout) 	rootView.findViewById(R.id.aqtc);
		saomiao     = (RelativeLayout)  rootView.findViewById(R.id.saomiao);
		touxiang 	= (ImageView) 		rootView.findViewById(R.id.touxinag);
		ivlevel     = (ImageView) 		rootView.findViewById(R.id.ivlevel);
		name 		= (TextView) 		rootView.findViewById(R.id.tvname);
		level 		= (TextView) 		rootView.findViewById(R.id.tvlv);
		// integral is bound to the view with id balance and shows pay points, while balance is
		// bound to jifen and shows rank points.
		integral 	= (TextView) 		rootView.findViewById(R.id.balance);
		balance 	= (TextView) 		rootView.findViewById(R.id.jifen);
	}

	@Override
	protected void initViews()
	{
		finalDb 		= AppApplication.instance.getFinalDb();
		finalBitmap 	= AppApplication.instance.getFinalBitmap();
		finalHttp 		= AppApplication.instance.getFinalHttp();
		dialogTools 	= new DialogTools(getActivity());

		jbxx.setOnClickListener(this);
		tggl.setOnClickListener(this);
		wdsc.setOnClickListener(this);
		rcrw.setOnClickListener(this);
		yssz.setOnClickListener(this);
		ddzx.setOnClickListener(this);
		dhjl.setOnClickListener(this);
		wdkj.setOnClickListener(this);
		aqtc.setOnClickListener(this);
		saomiao.setOnClickListener(this);
		
		// With no cached row, userInfo stays null and both requests below are skipped.
		if (finalDb.findAll(UserInfo.class).size() > 0)
		{
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		getUserInfo();
		getVipInfo();
	}
	

	/**
	 * Sends nothing without a network connection or a cached user; the reply string goes to
	 * vipHandler.
	 */
	private void getVipInfo()
	{
		if (NetworkUtil.isNetworkConnected(getActivity()) && userInfo != null)
		{
			System.out.println("http://www.app-server.example/r/api/special.php?uid=" + userInfo.getUserId());
			finalHttp.getString("http://www.app-server.example/r/api/special.php?uid=" + userInfo.getUserId(), vipHandler);
		}
	}

	

	/**
	 * Same preconditions as getVipInfo; the parsed map reply goes to handler, which rewrites the
	 * cache.
	 */
	private void getUserInfo()
	{
		if (NetworkUtil.isNetworkConnected(getActivity()) && userInfo != null)
		{
			System.out.println("http://www.app-server.example/profile/api/get_ecs_users.php?user_id=" + userInfo.getUserId());
			finalHttp.getMap("http://www.app-server.example/profile/api/get_ecs_users.php?user_id=" + userInfo.getUserId(), handler);
		}
	}

	/**
	 * 设置页面信息
	 */
	private void setTextView()
	{
		// Leaves the header untouched when the table is empty.
		if (finalDb.findAll(UserInfo.class).size() > 0)
		{
			userInfo = finalDb.findAll(UserInfo.class).get(0);
			System.out.println("http://www.app-server.example/" + userInfo.getImage());
			finalBitmap.display(touxiang, "http://www.app-server.example/" + userInfo.getImage());
			name.setText(userInfo.getName());
			// Falls back to 0 when rank points is not an integer; for example, the stored text
			// "null" gives level UserUtils.getLevel(0).
			int rankpoint = 0;
			try
			{
				rankpoint 	= Integer.parseInt(userInfo.getRank_points());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			level.setText("LV:" + UserUtils.getLevel(rankpoint));// 等级
			integral.setText("积分：" + userInfo.getPay_points());
			balance.setText("经验值：" + userInfo.getRank_points());
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.touxinag:
				startActivity(new Intent(getActivity(), LoginActivity.class));
				break;
			case R.id.jbxx:
				startActivity(new Intent(getActivity(), GerenziliaoActivity.class));
				break;
			case R.id.saomiao:
				Intent openCameraIntent = new Intent(getActivity(), CaptureActivity.class);
				startActivityForResult(openCameraIntent, 0);
				break;
			case R.id.cggl:
				startActivity(new Intent(getActivity(), TougaoguanliActivity.class));
				break;
			case R.id.wdsc:
				startActivity(new Intent(getActivity(), WodeshoucangActivity.class));
				break;
			case R.id.rcrw:
				startActivity(new Intent(getActivity(), RcrwActivity.class));
				break;
			case R.id.yssz:
				startActivity(new Intent(getActivity(), ShezhiActivity.class));
				break;
			case R.id.ddzx:
				startActivity(new Intent(getActivity(), DingdanzhongxinActivity.class));
				break;
			case R.id.dhzx:
				if (getActivity() != null)
				{
					Toast.makeText(getActivity(), "程序员正在玩命开发中，给老爷您带来的不便敬请见谅，查看兑换记录请登录示例公司官网", 1000).show();
				}
				break;
			case R.id.wdkj:
				// The static page index is set before launch so the community screen opens on page
				// 1.
				SheQuHomeActivity.shepupage = 1;
				startActivity(new Intent(getActivity(), SheQuHomeActivity.class));
				break;
			case R.id.aqtc:
				// On confirmation, clears the cached user and the login flag before opening the
				// login screen, so a profile reply still in flight is dropped by handler.
				View.OnClickListener ok = new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						finalDb.deleteAll(UserInfo.class);
						AppApplication.instance.save("isLogin", false);
						startActivity(new Intent(getActivity(), LoginActivity.class));
						dialogTools.dismiss();
					}
				};
				dialogTools.showDialogConfirm("确定要注销？", "确定", ok);
				break;
		}
	}
	
	/**
	 * Any RESULT_OK result is treated as a scan, because requestCode is not checked; data is
	 * expected to carry extras with a "result" string.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode,resultCode, data);
		getActivity();
		if (resultCode == Activity.RESULT_OK) 
		{
			Bundle bundle 	= data.getExtras();
			// The scanned text is passed through Uri.encode before being put in the query, so
			// reserved characters in it do not split the URL.
			final String scanResult  = bundle.getString("result");
			System.out.println(scanResult);
			if(userInfo != null)
			{
				System.out.println("http://www.app-server.example/smjf.php?code="+Uri.encode(scanResult)+"&name="+userInfo.getLoginName());
				finalHttp.getMap("http://www.app-server.example/smjf.php?code="+Uri.encode(scanResult)+"&name="+userInfo.getLoginName(), new Handler(){
					@SuppressWarnings("unchecked")
					public void handleMessage(android.os.Message msg) 
					{
						if(msg.what == 0 && getActivity() != null)
						{
							System.out.println(msg);
							HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
							// Status codes are compared as strings: "3" means 30 points were
							// added, "1" means the user does not exist, "2" means this activity
							// was already joined, and anything else is shown as an invalid code.
							if("3".equals(data.get("status")))
							{
								Toast.makeText(getActivity(), "已加30积分", 1000).show();
							}
							else if("1".equals(data.get("status")))
							{
								Toast.makeText(getActivity(), "用户不存在", 1000).show();
							}
							else if("2".equals(data.get("status")))
							{
								Toast.makeText(getActivity(), "你已参加相同活动", 1000).show();
							}
							else
							{
								Toast.makeText(getActivity(), "条形码不正确", 1000).show();
							}
						}
					};
				});
			}
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Unlike initViews, this resets userInfo to null when the table is empty, so no profile
		// request is sent after logout; the VIP flag is not requested again here.
		if (finalDb.findAll(UserInfo.class).size() > 0)
		{
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		else userInfo = null;
		getUserInfo();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The check keeps a newer instance, created by getInstance after this one, from being
		// dropped.
		if (instance == this)
		{
			instance = null;
		}
	}
}
