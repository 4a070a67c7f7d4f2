/*
 * An Android screen for editing a chapter's title and body, previewing them in a dialog, and
 * saving or sending them to the server. call_type picks one of two modes: 0 uses the work-chapter
 * endpoints and 1 uses the submission-text endpoints. onCreate reads the intent extras, builds the
 * views and requests the current text. Both requests run asynchronously. infoHandler fills the
 * edit boxes from the fetch reply, and procHandler handles the save reply. On success procHandler
 * broadcasts locally, returns RESULT_OK and closes the screen.
 */
package com.dalvatra.meiliwenhua.contribute;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.BaseDialog;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;

import java.util.HashMap;

public class ZhangjieBianjiActivity extends BaseActivity{
    private EditText	    etTitle;			//标题编辑框
	private EditText    	etContent;			//内容编辑框
	private BaseDialog		dlgBox;				//预览对话框
    /**
     * call_type decides which endpoint each request uses, which fields are posted and which key
     * infoHandler reads from the reply.
     */
    private int call_type=0;//0,查看作品章节,1查看投稿信息内容
	private	String	prodId="";//当call_type==1 为中间文本id
	/**
	 * In mode 0 this is posted as the chapter "id"; in mode 1 the value "1" makes the screen
	 * read-only. A successful save overwrites it with the reply's data.
	 */
	private	String	zjId="";
	private	String zjTitle="";
	private String zjContent="";
	/**
	 * In mode 0 an okState of "4" makes onCreate show failCause in a dialog.
	 */
	private String okState="";
    private String failCause="";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ct_zhangjiebianji);

		// call_type defaults to 0 when the extra is absent, but each string extra below is null
		// when absent.
		call_type = getIntent().getIntExtra("call_type",0);
        prodId= getIntent().getStringExtra("prodId");
		zjId= getIntent().getStringExtra("zjId");
		zjTitle= getIntent().getStringExtra("zjTitle");
		zjContent= getIntent().getStringExtra("zjContent");
		okState= getIntent().getStringExtra("okState");
        failCause= getIntent().getStringExtra("failCause");

		// initView must run first because infoHandler writes into etTitle and etContent once the
		// fetch returns.
		initView();
		getChapterInfo();
        if(call_type==0&&okState!=null&&okState.equals("4")){
            showAlertDialog(failCause);
        }
	}

	private void initView()
	{

    	((TextView) findViewById(R.id.tvTopTitle)).setText("");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
        findViewById(R.id.tvTopRight).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvTopRight)).setText("预览");
        findViewById(R.id.tvTopRight).setOnClickListener(this);
		findViewById(R.id.ivTopRight).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.ivTopRight)).setImageResource(R.drawable.icon_preview_three);
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnSend).setOnClickListener(this);
		etTitle = (EditText)findViewById(R.id.etTitle);
		etContent = (EditText)findViewById(R.id.etContent);
		// The intent's text is shown at once; a successful fetch later replaces it.
		if (zjTitle != null && !zjTitle.equals("")) {
			etTitle.setText(zjTitle);
		}
		if (zjContent != null && !zjContent.equals("")) {
			etContent.setText(zjContent);
		}
		// The bottom bar holding Save and Send is hidden and both fields are disabled, so nothing
		// can be resubmitted.
		if(call_type==1&& zjId.equals("1")){//作品为送审状态，不允许修改
			findViewById(R.id.lobottom).setVisibility(View.GONE);
			etTitle.setEnabled(false);
			etContent.setEnabled(false);
		}
	}

	public void onClick(View p_v)
	{
		int	i_vId = p_v.getId();
		switch (i_vId)
		{
		case R.id.tvTopRight:
			previewOriginalChapter();
			break;
		// btnCancel lives in the preview dialog, which gets this activity as its click listener,
		// so dlgBox is already set whenever this case runs.
		case R.id.btnCancel:
			dlgBox.dismiss();
			break;
		case R.id.btnSave:
			// "1" is the Save code and "2" is the Send code; createOriginalChapter forwards or
			// maps it per mode.
			createOriginalChapter("1");
			break;
		case R.id.btnSend:
			createOriginalChapter("2");
			break;
		case R.id.ivTopBack:
			finish();
			break;
		default:
			break;
        }
    }

	/**
	 * Runs the same empty-field checks as a save but skips the prodId check, because nothing is
	 * sent to the server.
	 */
	private void previewOriginalChapter(){
		if(etTitle.getText().toString().equals(""))
		{
			shortToast("请输入标题！");
			return;
		}
		if(etContent.getText().toString().equals(""))
		{
			shortToast("请输入内容！");
			return;
		}
		showPreview(etTitle.getText().toString(),etContent.getText().toString());
	}
	/**
	 * 新建原创章节
	 */
	public void createOriginalChapter(String state){
		if(etTitle.getText().toString().equals(""))
		{
			shortToast("请输入标题！");
			return;
		}
		if(etContent.getText().toString().equals(""))
		{
			shortToast("请输入内容！");
			return;
		}
		if(prodId==null||prodId.equals("")){
			shortToast("请选择作品！");
			return;
		}

		if (ServerUrl.isNetworkConnected(this.mContext)) {
			try {
				// Hides the soft keyboard before posting, which needs a focused view to get a
				// window token.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);//获取软键盘
				if (getCurrentFocus() != null) {
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);//关闭软键盘
				}

				HashMap<String, String> fields = new HashMap<>();
				if(call_type==0) {
					fields.put("userId", myglobal.user.id);
					// The author name falls back to userName when the nickname is empty.
					fields.put("authorName", myglobal.user.nickname.equals("") ? myglobal.user.userName : myglobal.user.nickname);
					fields.put("prodId", prodId);
					fields.put("name", etTitle.getText().toString());
					fields.put("content", etContent.getText().toString());
					fields.put("okState", state);
					// An empty chapter id is sent as "0".
					fields.put("id", zjId.equals("")?"0":zjId);
					postMap("http://api.example:8080/mlwh-app/library/createOriginalChapter.do", fields, procHandler);
				}else{
					fields.put("userId", myglobal.user.id);
					fields.put("catId", prodId);
					fields.put("name", etTitle.getText().toString());
					fields.put("content", etContent.getText().toString());
					// Mode 1 posts the button code minus one, so Send's "2" goes out as "1" and
					// Save's "1" as "0".
					fields.put("state", ""+(Utils.getIntFromString(state)-1));
					postMap("http://api.example:8080/mlwh-app/write/submitSentenceProd.do", fields, procHandler);
				}
			} catch (Exception e) {e.printStackTrace();}
		} else if (this.mContext != null) { this.shortToast("网络连接不可用");}
	}

	//根据章节id获取原创章节详情
	public void getChapterInfo(){
		if (ServerUrl.isNetworkConnected(this.mContext)) {
			try {
				HashMap<String, String> fields = new HashMap<>();
				if(call_type==0) {
					fields.put("prodId", prodId);
					fields.put("id", zjId);
					postMap("http://api.example:8080/mlwh-app/library/getChapterInfo.do", fields, infoHandler);
				}else{
					fields.put("userId", myglobal.user.id);
					fields.put("name", myglobal.user.userName);
					fields.put("catId", prodId);
					postMap("http://api.example:8080/mlwh-app/write/getSentenceProd.do", fields, infoHandler);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (this.mContext != null) {
			this.shortToast("网络连接不可用");
		}
	}

	/**
	 * what 0 carries the parsed reply map; any other what means the request failed and only shows
	 * a toast.
	 */
	private Handler procHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
					try {
						// Concatenating with "" turns a missing key into "null", so the equals
						// check below cannot throw.
						String resultCode = "" + map.get("resultCode");
						String resultMsg = "" + map.get("resultMsg");
						if ("1".equals(resultCode)) {
							// The returned id is stored before finishing, although the screen
							// closes right after.
							zjId="" + map.get("data");
							shortToast("保存成功!");
							//发送本地广播，通知修改完成
							Intent theIntent = new Intent("com.dalvatra.meiliwenhua.chagecomplete");
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);

							Intent it = getIntent();
							setResult(RESULT_OK, it);
							finish();
						} else {
							shortToast(resultMsg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						shortToast("抱歉数据异常");
					}
					break;
				default:
					if (mContext != null) shortToast("网路不给力!");
					break;
			}
		}
	};
	//显示内容信息
	private Handler infoHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
					try {
						String resultCode = "" + map.get("resultCode");
						String resultMsg = "" + map.get("resultMsg");
						if ("1".equals(resultCode)) {

							Gson gson = new Gson();
							// The data object is serialized with Gson and re-parsed with fastjson
							// so the nested maps can be read as JSONObjects.
							JSONObject obj = JSON.parseObject(gson.toJson(map.get("data")));

							JSONObject sentenceProdInfo;
							// Mode 0 replies nest the text under "chapterInfo"; mode 1 replies use
							// "prodInfo".
							if(call_type==0)
								sentenceProdInfo=obj.getJSONObject("chapterInfo");
							else
								sentenceProdInfo=obj.getJSONObject("prodInfo");

							etTitle.setText(Utils.getStrFromObj(sentenceProdInfo.get("name")));
							etContent.setText(Utils.getStrFromObj(sentenceProdInfo.get("content")));
							// Moves the cursor to the end of the loaded content.
							int ii=etContent.length();
							etContent.setSelection(ii);

						}
					} catch (Exception e) {
						e.printStackTrace();
						shortToast("抱歉数据异常");
                    }
                    break;
				default:
					if (mContext != null) shortToast("网路不给力!");
                    break;
            }
        }
    };
	
	/**
	 * A new dialog is built on each preview, and the activity is passed as both listeners so its
	 * buttons reach onClick.
	 */
	private void showPreview(String header,String content)	  	 
	{
		dlgBox = new  BaseDialog(this.mContext,R.style.Theme_Transparent,
                                 "dlgPreview",header,content,
                                 this,this
                                );				         
		dlgBox.show();
	}
	/**
	 *  自定义显示AlertDialog对话框样式
	 */
	public  void showAlertDialog(String str)
	{
		// The dialog is shown before setContentView, because show() installs the default layout,
		// which would otherwise replace the custom one.
		AlertDialog dlg =new AlertDialog.Builder(this.mContext).create();
		dlg.show();
		Window window = dlg.getWindow(); 
	    window.setContentView(R.layout.alertdialoginfo);
	    WindowManager.LayoutParams p = window.getAttributes();  
	    // The size comes from the stored screen size; for example, 1920 by 1080 gives 576 high and
	    // 864 wide.
	    p.height = (int) (myglobal.SCR_HEIGHT * 0.3);
	    p.width = (int) (myglobal.SCR_WIDTH * 0.8);
	    window.setAttributes(p); 	    
	    TextView	info 	= (TextView) window.findViewById(R.id.info);
	    info.setText(str);
	    TextView ok = (TextView) window.findViewById(R.id.ok);
	    ok.setText("确定");
	    TextView cancel = (TextView) window.findViewById(R.id.cancel);
	    cancel.setText("取消");
	    // With cancel hidden, the ok button is the only way to close the dialog from its layout.
	    cancel.setVisibility(View.GONE);
	    ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dlg.cancel();            	
            }
	    });
	}  
}
