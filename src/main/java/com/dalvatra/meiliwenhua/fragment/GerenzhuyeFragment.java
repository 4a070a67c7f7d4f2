/*
 * Personal home page inside the community screen: a single shared fragment shows the cached user's
 * avatar, name, level, birthday and hometown. When online, it also fetches the friend-request and
 * album counts. Its rows open the profile or friend-request screens, or switch the host activity
 * to its album page. The back button resets the static page indexes of two activities before
 * finishing the host, and showFragmentContent swaps which community fragment is visible in the
 * host's container.
 */
package com.dalvatra.meiliwenhua.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.GerenziliaoActivity;
import com.dalvatra.meiliwenhua.activity.HaoyouqingqiuActivity;
import com.dalvatra.meiliwenhua.activity.MainFragmentActivity;
import com.dalvatra.meiliwenhua.activity.SheQuHomeActivity;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.UserUtils;

import java.util.HashMap;

public class GerenzhuyeFragment extends BaseFragment implements View.OnClickListener
{
	private static GerenzhuyeFragment	instance;

	/** 返回 **/
	private ImageView					back;

	/** 用户名称 **/
	private TextView					tvname;

	/** 用户等级 **/
	private TextView					tvlv;

	/** 出生日期 **/
	private TextView					tvTime;

	/** 出生地 **/
	private TextView					tvaddress;

	/** 头像 **/
	private ImageView					touxinag;

	/** 基本信息 **/
	private RelativeLayout				rljbxx;

	/** 好友请求 **/
	private RelativeLayout				rlhyqq;

	/** 我的相册 **/
	private RelativeLayout				rlwdxc;

	private UserInfo					userInfo;

	private FinalBitmap					finalBitmap;

	private FinalDb						finalDb;

	private FinalHttp					finalHttp;
	
	private TextView                    friendsNum;
	
	private TextView                    xiangceNum;

	/**
	 * Double-checked lazy singleton: every call returns the same fragment, and the check inside
	 * the lock keeps racing threads from creating two.
	 */
	public static GerenzhuyeFragment getInstance()
	{
		if (instance == null)
		{
			synchronized (GerenzhuyeFragment.class)
			{
				if (instance == null)
				{
					instance = new GerenzhuyeFragment();
				}
			}
		}
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The views are found first because initViews wires listeners to them and fills them.
		rootView = inflater.inflate(R.layout.gerenzhongxin_activity, null);
		findViews();
		initViews();
		return rootView;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back:
				// The static page indexes are set before finishing, so the screens shown next open
				// on page 1.
				SheQuHomeActivity.shepupage = 1;
				MainFragmentActivity.page = 1;
				getActivity().finish();
				break;
			case R.id.jbxx:
				startActivity(new Intent(getActivity(), GerenziliaoActivity.class));
				break;
			case R.id.hyqq:
				startActivity(new Intent(getActivity(), HaoyouqingqiuActivity.class));
				break;
			// The cast requires the host activity to be SheQuHomeActivity.
			case R.id.wdxc:
				((SheQuHomeActivity) getActivity()).showPage(2);
				break;
		}
	}

	/**
	 * 切换FraGment
	 * 
	 * @param fragment
	 */
	public void showFragmentContent(Fragment fragment)
	{

		// Pops the top back-stack entry, adds the target only if it is not yet attached, then
		// hides the five community fragments and shows the target; because show is queued last,
		// the target ends up visible even when it is one of the hidden ones.
		FragmentManager fg = getActivity().getSupportFragmentManager();
		fg.popBackStack();
		FragmentTransaction ft = fg.beginTransaction();
		ft.setTransition(8192);
		if (!fragment.isAdded())
			ft.add(R.id.fragment_layot_shequ, fragment);
		ft.hide(SheQuFragment.getInstance()).hide(FaDongTaiFragment.getInstance()).hide(SheQuWoDeXiangCe.getInstance()).hide(getInstance()).hide(WodehaoyouFragment.getInstance()).show(fragment).commit();

	}

	@Override
	protected void findViews()
	{
		back 		= (ImageView) 	rootView.findViewById(R.id.back);
		touxinag 	= (ImageView) 	rootView.findViewById(R.id.touxinag);
		rljbxx 		= (RelativeLayout) rootView.findViewById(R.id.jbxx);
		rlhyqq 		= (RelativeLayout) rootView.findViewById(R.id.hyqq);
		rlwdxc 		= (RelativeLayout) rootView.findViewById(R.id.wdxc);
		tvname 		= (TextView) 	rootView.findViewById(R.id.tvname);
		tvlv 		= (TextView) 	rootView.findViewById(R.id.tvlv);
		tvTime 		= (TextView) 	rootView.findViewById(R.id.tvTime);
		tvaddress 	= (TextView) 	rootView.findViewById(R.id.tvaddress);
		xiangceNum  = (TextView) 	rootView.findViewById(R.id.xiangceNum);
		friendsNum  = (TextView) 	rootView.findViewById(R.id.friendsNum);
	}

	@Override
	protected void initViews()
	{
		finalBitmap = AppApplication.instance.getFinalBitmap();
		finalDb 	= AppApplication.instance.getFinalDb();
		finalHttp 	= AppApplication.instance.getFinalHttp();

		// Without a cached row, userInfo stays null and setViews leaves the header and both counts
		// untouched.
		if (finalDb.findAll(UserInfo.class).size() > 0)
		{
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}

		rljbxx.setOnClickListener(this);
		rlhyqq.setOnClickListener(this);
		rlwdxc.setOnClickListener(this);
		back.setOnClickListener(this);

		setViews();
	}
	
	/**
	 * Shows the friend-request count from the reply's totalPage in parentheses: "3" becomes "(3)",
	 * and an empty string becomes "(0)"; failed replies and non-success results change nothing.
	 */
	private Handler friendsHandler = new Handler()
	{
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) 
		{
			if(msg.what == 0&&msg.obj!=null)
			{
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				if("success".equals(result.get("result")))
				{
					String num = "";
					if("".equals(result.get("totalPage")))
					{
						num = "0";
					}
					else
					{
						num = ""+result.get("totalPage");
					}
					friendsNum.setText("("+num+")");
				}
			}
		}
	};
	
	/**
	 * Same rule for the album count: totalPage "5" gives "(5)", and an empty value gives "(0)".
	 */
	private Handler xiangceHandler = new Handler()
	{
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) 
		{
			if(msg.what == 0&&msg.obj!=null)
			{
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				if("success".equals(result.get("result")))
				{
					String num = "";
					if("".equals(result.get("totalPage")))
					{
						num = "0";
					}
					else
					{
						num = ""+result.get("totalPage");
					}
					xiangceNum.setText("("+num+")");
				}
			}
		};
	};

	private void setViews()
	{
		if (userInfo != null)
		{
			finalBitmap.display(touxinag, "http://www.app-server.example/" + userInfo.getImage());
			tvname.setText(userInfo.getName());
			
			// Falls back to level 0 when the stored rank points do not parse as an integer.
			int rankpoint = 0;
			try
			{
				rankpoint 	= Integer.parseInt(userInfo.getRank_points());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			tvlv.setText("LV:" + UserUtils.getLevel(rankpoint));
			tvTime.setText(userInfo.getBirthday());
			tvaddress.setText(userInfo.getHometown());
			
			// Offline, both counts keep whatever text the layout gives them.
			if(NetworkUtil.isNetworkConnected(getActivity()))
			{
				// The two requests run independently, and each reply updates only its own count
				// view through its own handler.
				finalHttp.getMap("http://www.app-server.example/profile/api/get_ecs_home_friend_request.php?user_id="+userInfo.getUserId()+"&currentPage=1&pageSize=10", friendsHandler);
				finalHttp.getMap("http://www.app-server.example/profile/api/get_ecs_home_album.php?user_id="+userInfo.getUserId()+"&username="+userInfo.getLoginName(), xiangceHandler);
			}
		}
	}

}
