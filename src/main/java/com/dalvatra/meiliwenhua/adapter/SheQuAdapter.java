/*
 * Binds each DynamicInfo in datList to a message_item row: avatar, source text, HTML body, time,
 * comment count, inline comment rows, a picture grid and four clickable icons. The ding icon sends
 * a GET through finalHttp, and on a "success" reply flips holder.isZan and rewrites both the shown
 * count and the item's zannum. The xinxi icon records the row in currentPostion, opens a
 * PingLunKuangActivity and posts the typed comment. dynamicnhandler then appends the comment to
 * that row's list and calls notifyDataSetChanged. gengduo and fenxiang start activities that carry
 * the item as a Serializable extra.
 */
package com.dalvatra.meiliwenhua.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalBitmap;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.FenXiangActivity;
import com.dalvatra.meiliwenhua.activity.PingLunKuangActivity;
import com.dalvatra.meiliwenhua.activity.SheQuxiangqingActivity;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.DynamicCommentInfo;
import com.dalvatra.meiliwenhua.entity.DynamicInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.DynamicUtils;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.StringUtil;
import com.dalvatra.meiliwenhua.widget.NoScrollGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SheQuAdapter extends BaseAdapter {
	/**
	 * Row whose comment dialog was opened last. dynamicnhandler uses it, not the click position,
	 * to pick the item that gets the new comment, so it has to be set before the post is sent.
	 */
	private int currentPostion;
	/**
	 * Replaced on every getView call, so only the most recently bound grid's adapter is held here.
	 */
	private InfoImageAdapter infoImageAdapter;
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById. isZan is
	 * per-row state that is recomputed from zannum on each bind and flipped by the ding reply.
	 */
	class ViewHolder {
		TextView name, rizhi, fabutime, dingnum, pingluntiaoshu,where;
		ImageView head_image, gengduo, ding, xinxi, fenxiang;
		TextView xinxinum;
		LinearLayout pinglunlist;
		NoScrollGridView rizhitupian;
		boolean isZan;
		TextView miaoshu;
		View miaoshuview1,miaoshuview2;

	}

	private LayoutInflater listContainer; // 视图容器
	/**
	 * The caller's list is kept by reference. The click handlers append comments to its items and
	 * rewrite their zannum in place.
	 */
	private ArrayList<DynamicInfo> datList;
	private Context mContext;
	private FinalBitmap finalBitmap;
	private DynamicUtils dynamicUtils;
	private FinalHttp finalHttp;
	private UserInfo userInfo;
	private PingLunListAdapter lunListAdapter;
	
	private Activity activity;

	public SheQuAdapter(Context context, ArrayList<DynamicInfo> data,
			Activity activity, FinalBitmap finalBitmap,
			FinalHttp finalHttp, UserInfo userInfo) {
		this.finalHttp = finalHttp;
		this.userInfo = userInfo;
		datList = data;
		mContext = context;
		this.finalBitmap = finalBitmap;
		dynamicUtils = new DynamicUtils(mContext);
		listContainer = LayoutInflater.from(context);
		this.activity = activity;
	}

	public int getCount() {
		return datList.size();
	}

	// 动态添加评论视图
	private void addPinglunView(LinearLayout insertView,
			ArrayList<DynamicCommentInfo> dynamicCommentInfos) {
		// Clears the container first because a recycled row still holds the previous item's
		// comments. It then inflates one pinglun_list_item per comment, in list order. An empty
		// list leaves the container empty.
		insertView.removeAllViews();
		View pingview;
		for (int i = 0; i <dynamicCommentInfos.size(); i++) {
			pingview = listContainer.inflate(R.layout.pinglun_list_item, null);
			TextView pinglunname = (TextView) pingview
					.findViewById(R.id.pinglunname);
			TextView pingluncontent = (TextView) pingview
					.findViewById(R.id.pingluncontent);
			pinglunname
					.setText(dynamicCommentInfos
							.get(i).getNickname()
							+ "：");
			// The message goes through replaceContent and then Html.fromHtml with imageGetter, so
			// any img src in the result has to be a numeric drawable id.
			pingluncontent
					.setText(Html.fromHtml(dynamicUtils
							.replaceContent(dynamicCommentInfos
									.get(i).getMessage()), imageGetter,
							null));
			insertView.addView(pingview);
		}
	}

	public Object getItem(int position) {
		return datList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses the tagged ViewHolder when convertView is given, then rebinds every field from
	 * datList at position. Each branch sets visibility or text both ways because a recycled row
	 * keeps whatever the last item left there.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.message_item, null);
			holder = new ViewHolder();
			// 先根据自定义的Item布局加载布局
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.fabutime = (TextView) convertView
					.findViewById(R.id.fabutime);
			holder.rizhi = (TextView) convertView.findViewById(R.id.rizhi);
			holder.pingluntiaoshu = (TextView) convertView
					.findViewById(R.id.pingluntiaoshu);
			holder.dingnum = (TextView) convertView.findViewById(R.id.dingnum);
			holder.where = (TextView) convertView.findViewById(R.id.where);
			holder.xinxinum = (TextView) convertView
					.findViewById(R.id.xinxinum);
			holder.head_image = (ImageView) convertView
					.findViewById(R.id.head_image);
			holder.gengduo = (ImageView) convertView.findViewById(R.id.gengduo);
			holder.ding = (ImageView) convertView.findViewById(R.id.ding);
			holder.xinxi = (ImageView) convertView.findViewById(R.id.xinxi);
			holder.fenxiang = (ImageView) convertView
					.findViewById(R.id.fenxiang);
			holder.pinglunlist = (LinearLayout) convertView
					.findViewById(R.id.pinglunlist);
			holder.rizhitupian = (NoScrollGridView) convertView
					.findViewById(R.id.rizhitupian);
			holder.miaoshu = (TextView) convertView
					.findViewById(R.id.miaoshu);
			holder.miaoshuview1 = convertView.findViewById(R.id.miaoshuview1);
			holder.miaoshuview2 = convertView.findViewById(R.id.miaoshuview2);
			convertView.setTag(holder); // 绑定ViewHolder对象
		} else {
			holder = (ViewHolder) convertView.getTag(); // 取出ViewHolder对象
		}
		// 设置头像
		finalBitmap.display(holder.head_image,
				"http://www.content-host.example/"
						+ datList.get(position).getImgurl());
		// 设置稿源
		if(!datList.get(position).getFuser_id().equals("")){
			// A non-empty fuser_id shows "转自" plus fnickname and the depict text. The else branch
			// clears where and hides miaoshu and miaoshuview2. miaoshuview1 is never changed here.
			holder.miaoshu.setVisibility(View.VISIBLE);
			holder.miaoshuview2.setVisibility(View.VISIBLE);
			holder.where.setText("转自"+datList.get(position).getFnickname());
			holder.miaoshu.setText(Html.fromHtml(dynamicUtils.replaceContent(""
					+ datList.get(position).getDepict()), imageGetter, null));
		}else{
			holder.where.setText("");
			holder.miaoshu.setVisibility(View.GONE);
			holder.miaoshuview2.setVisibility(View.GONE);
		}
		// 日志内容
		holder.rizhi
				.setText(Html.fromHtml(dynamicUtils.replaceContent(""
						+ datList.get(position).getBody_data()), imageGetter,
						null));
		// 设置名字
		holder.name.setText(datList.get(position).getNickname());
		// 设置发布时间
		holder.fabutime.setText(StringUtil.formatTime(datList.get(position).getDateline()));
		// 设置评论数目
		holder.xinxinum.setText(datList.get(position).getPinglun().size()+"");
		// 设置评论条目
		holder.pingluntiaoshu.setText(datList.get(position).getPinglun().size()
				+ "条评论");
		//设置赞
		if(datList.get(position).getZannum().equals("") || datList.get(position).getZannum().equals("0")){
			// An empty or "0" zannum shows 0 with the ding drawable and isZan false. Any other
			// string is shown verbatim, so "3" shows 3 with ding_click and isZan true.
			holder.dingnum.setText("0");
			holder.isZan = false;
			holder.ding.setBackgroundResource(R.drawable.ding);
		}else{
			holder.dingnum.setText(datList.get(position).getZannum());
			holder.ding.setBackgroundResource(R.drawable.ding_click);
			holder.isZan = true;
		}
		// 设置评论列表
		ArrayList<DynamicCommentInfo> dynamicCommentInfos = datList
				.get(position).getPinglun();
		holder.pinglunlist.removeAllViews();
		System.out.println(dynamicCommentInfos);
		// Comments come from the same list that dynamicnhandler appends to, so a posted comment
		// appears after notifyDataSetChanged.
		addPinglunView(holder.pinglunlist, dynamicCommentInfos);
		// 设置日志图片
		String morepic = datList.get(position).getMorepic();
		// morepic is split on "##", so "a.jpg##b.jpg" gives two grid entries. "0" or "" binds an
		// empty adapter so a recycled grid drops its old pictures.
		if (!morepic.equals("0") && !morepic.equals("")) {
			String[] pic = morepic.split("##");
			ArrayList<String> picData = new ArrayList<String>();
			for (int i = 0; i < pic.length; i++) {
				picData.add(pic[i]);
			}
			infoImageAdapter = new InfoImageAdapter(mContext, picData);
			holder.rizhitupian.setAdapter(infoImageAdapter);
		} else {
			ArrayList<String> picData = new ArrayList<String>();
			infoImageAdapter = new InfoImageAdapter(mContext, picData);
			holder.rizhitupian.setAdapter(infoImageAdapter);
		}
		// Opens the detail activity. The cast means DynamicInfo must implement Serializable, or a
		// ClassCastException is thrown here.
		holder.gengduo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						SheQuxiangqingActivity.class);
				intent.putExtra("dynamicinfo", (Serializable) datList.get(position));
				mContext.startActivity(intent);
			}
		});
		holder.ding.setOnClickListener(new View.OnClickListener() {

			// One handler is created per listener, so each bind has its own. It captures this
			// call's holder and position.
			private Handler zanHandler = new Handler(){
				public void handleMessage(Message msg) {
					// Only msg.what 0 with a map whose "result" is "success" changes anything. Any
					// other reply leaves the count and icon as they were.
					if (msg.what == 0) {
						System.out.println(msg);
						if (msg.obj != null) {
							if ("success".equals(((HashMap) msg.obj)
									.get("result"))) {
								// When isZan is set, the count is decremented in both the view and
								// the item, so "3" becomes "2". An empty or "0" count stays "0".
								// The drawable then reverts and isZan is cleared.
								if(holder.isZan){
									if(!datList.get(position).getZannum().equals("") && !datList.get(position).getZannum().equals("0")){
										holder.dingnum.setText(
												Integer.parseInt(datList.get(position).getZannum())-1+"");
										datList.get(position).setZannum(
												Integer.parseInt(datList.get(position).getZannum())-1+"");
									}else{
										holder.dingnum.setText("0");
										datList.get(position).setZannum("0");
									}
									holder.ding.setBackgroundResource(R.drawable.ding);
									holder.isZan = false;
								}else{
									// 空的点赞数按0处理
									String zannum = datList.get(position).getZannum();
									int count = zannum.equals("") ? 0 : Integer.parseInt(zannum);
									holder.dingnum.setText(
											count+1+"");
									holder.ding.setBackgroundResource(R.drawable.ding_click);
									datList.get(position).setZannum(
											count+1+"");
									holder.isZan = true;
								}
								
							}
						}						
					}
				}
			};
			@Override
			public void onClick(View v) {
				// type 0 is sent when isZan is set and 1 otherwise. The local state changes only
				// when the reply arrives. With no network nothing is sent and nothing changes.
				int type ;
				if(holder.isZan){
					type = 0;
				}else{
					type = 1;
				}
				if (NetworkUtil
						.isNetworkConnected(mContext)) {
					// 进行请求,切换该动态的点赞状态
					System.out
							.println("http://www.content-host.example/profile/api/add_ecs_home_zan.php?infoid="
									+ datList.get(
											position)
											.getFeedid()
											+ "&field=feedid&icon=ecs_home_feed&type="+type
									+ "&username="
									+ userInfo.getLoginName()
									+ "&user_id="
									+ userInfo.getUserId());
					// Uses the same URL that is printed above. The reply is delivered to
					// zanHandler, which was created with this listener during getView.
					finalHttp
							.getMap("http://www.content-host.example/profile/api/add_ecs_home_zan.php?infoid="
									+ datList.get(
											position)
											.getFeedid()
											+ "&field=feedid&icon=ecs_home_feed&type="+type
									+ "&username="
									+ userInfo
											.getLoginName()
									+ "&user_id="
									+ userInfo
											.getUserId(),
									zanHandler);
				}
			}
		});
		holder.xinxi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stored here because dynamicnhandler is shared by all rows and has no other way
				// to know the target item.
				currentPostion = position;
				// The field is overwritten on each open. dynamicnhandler dismisses whichever
				// dialog was opened last.
				kuangActivity = new PingLunKuangActivity(
						mContext, datList.get(position).getId(), "1",
						R.style.Dialog_Full);
				kuangActivity.show();
				// On the dialog's action, the text is read from the static
				// PingLunKuangActivity.pinglun_content field and passed through replaceFace before
				// posting. A loading dialog stays up until dynamicnhandler dismisses it.
				kuangActivity.setListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (NetworkUtil
								.isNetworkConnected(mContext)) {

							LoadingDialog.newInstance().show(
									mContext, "");
							System.out
									.println("http://www.content-host.example/profile/api/add_ecs_home_comment.php?id="
											+ datList
													.get(position)
													.getFeedid()
											+ "&idtype=albumid&icon=ecs_home_dynamic&message="
											+ PingLunKuangActivity.pinglun_content
													.getText().toString()
											+ "&username="
											+ userInfo
													.getLoginName()
											+ "&user_id="
											+ userInfo
													.getUserId());
							// The POST sends idtype "feedid" and icon "ecs_home_feed". These
							// differ from the "albumid" and "ecs_home_dynamic" values in the
							// printed line above.
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", datList.get(position)
									.getFeedid());
							map.put("idtype", "feedid");
							map.put("icon", "ecs_home_feed");
							map.put("message", dynamicUtils
									.replaceFace(PingLunKuangActivity.pinglun_content
											.getText().toString()));
							map.put("username", userInfo
									.getLoginName());
							map.put("user_id", userInfo.getUserId());

							finalHttp
									.postMap(
											"http://www.content-host.example/profile/api/add_ecs_home_comment.php",
											map, dynamicnhandler);
						}
					}
				});

			}
		});
		// Starts FenXiangActivity with catid 1 and the item as a Serializable extra.
		holder.fenxiang.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						FenXiangActivity.class);
				intent.putExtra("catid", 1);
				intent.putExtra("dynamicinfo", (Serializable) datList.get(position));
				mContext.startActivity(intent);

			}
		});
		return convertView;
	}

	/**
	 * Used for img tags in Html.fromHtml. src is parsed as a decimal resource id, and the drawable
	 * is bounded to its intrinsic size so it shows at natural size inline.
	 */
	private Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			int rId = Integer.parseInt(source);
			Drawable d = mContext.getResources().getDrawable(rId);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

			return d;
		}
	};
	// 评论框
	private PingLunKuangActivity kuangActivity;
	/**
	 * Handles the comment POST reply. what 0 dismisses the loading dialog. A "success" result
	 * builds a local DynamicCommentInfo from userInfo and the dialog text and appends it to the
	 * item at currentPostion. It then clears finalHttp's cache, refreshes the list and closes the
	 * dialog. Any other what shows a timeout toast.
	 */
	private Handler dynamicnhandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				System.out.println(msg);
				if (msg.obj != null) {
					if ("success".equals(((HashMap) msg.obj).get("result"))) {
						Toast.makeText(mContext, "评论成功", 1000).show();
						DynamicCommentInfo info = new DynamicCommentInfo();
						info.setNickname(userInfo.getName());
						info.setMessage(dynamicUtils.replaceFace(PingLunKuangActivity.pinglun_content.getText()
								.toString()));
						// The dateline is stored in seconds: 1700000000123 ms divided by 1000
						// gives "1700000000".
						info.setDateline(new Date().getTime() / 1000 + "");
						info.setImgurl(userInfo.getImage());
						datList.get(currentPostion).getPinglun()
								.add(info);
						finalHttp.clearCache();
						notifyDataSetChanged();
						kuangActivity.dismiss();
					}else{
						Toast.makeText(mContext, "评论失败", 1000).show();
					}
				}
			} else {
				Toast.makeText(mContext, "链接超时", 1000).show();
				LoadingDialog.newInstance().dismiss();
			}
		}
	};


}
