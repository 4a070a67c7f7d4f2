/*
 * Collects a new post (a section picked in SelectSectionActivity, a title, a body and up to nine
 * pictures) and uploads it as one signed multipart request. Picked paths are kept in mSelectPath
 * and mirrored into arrImg, which ends with an empty entry drawn as the add-picture tile;
 * setImgInfoView rebuilds the picture grid from arrImg after every change. Tapping that tile
 * checks storage and camera permission and, when both are held, opens the multi-image selector;
 * its result and the section choice both return through onActivityResult. Publishing validates the
 * form, builds the fields and compressed image files, and the handler reports the server's reply,
 * closing the screen and broadcasting on success.
 */
package com.dalvatra.meiliwenhua.comm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.BitmapTools;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.ImgFabuInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import me.nereo.multi_image_selector.MultiImageSelector;

public class NewTopicActivity extends BaseActivity {
    private final int REQ_PERMISSION = 10;     //申请权限的请求码
    /**
     * Set only by requestPermission and read right after it; the system permission dialog is
     * asynchronous, so a tap that triggers a request leaves this false and the selector opens on a
     * later tap once both permissions are held.
     */
    private boolean m_bPermissionGrant = false;   //是否授权,访问权限

    private static final int REQUEST_IMAGE = 2;
    private static final int REQUEST_SECTION = 300;
    /**
     * Paths returned by the selector, null until the first successful pick; index-aligned with
     * arrImg's picture entries so a close button removes the same index from both, and passed back
     * to the selector as its preselection.
     */
    private ArrayList<String> mSelectPath;

    /**
     * Picture entries in display order followed by one entry without a filename that stands for
     * the add-picture tile.
     */
    private ArrayList<ImgFabuInfo> arrImg = new ArrayList<ImgFabuInfo>();
    /**
     * 0 means no section chosen yet, and publishing refuses while it stays 0.
     */
    private int sectionId =0; //板块类别ID
    private TextView tvSectionType = null; //板块类型

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化布局
        setContentView(R.layout.activity_new_topic);

        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.tvTopTitle)).setText("发布帖子");
        TextView tvTopRight = (TextView) findViewById(R.id.tvTopRight);
        tvTopRight.setVisibility(View.VISIBLE);
        tvTopRight.setText("发布");
        tvTopRight.setOnClickListener(this);
        findViewById(R.id.ivTopBack).setOnClickListener(this);

        ((LinearLayout)findViewById(R.id.llSectionType)).setOnClickListener(this);
        tvSectionType = (TextView) findViewById(R.id.tvSectionType);

        setImgInfoView(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivTopBack: //返回
                finish();
                break;

            case R.id.llSectionType: //类型
                Intent theIntent2 = new Intent(this, SelectSectionActivity.class);
                startActivityForResult(theIntent2, REQUEST_SECTION);
                break;

            case R.id.tvTopRight: //发布
                // Checks run in order section, title, body; the first failure shows its message
                // and nothing is sent.
                if(sectionId == 0){
                    shortToast("请选择板块！");
                    break;
                }

                String title = ((EditText)findViewById(R.id.etTitle)).getText().toString().trim();
                if("".equals(title)){
                    shortToast("请输入帖子标题！");
                    break;
                }

                String content = ((EditText)findViewById(R.id.etContent)).getText().toString().trim();
                if("".equals(content)){
                    shortToast("请输入帖子内容！");
                    break;
                }

                this.showWaitingView();

                //表单字段
                HashMap<String,String> fields = new HashMap<String,String>();
                fields.put("userId", myglobal.user.id); //当前用户ID号
                fields.put("title", title);
                fields.put("content", content);
                fields.put("sectionId", ""+sectionId);
                // Millisecond timestamp. The sign is an MD5 of the fields as ServerUrl.getCodeStr
                // joins them with "&", plus a fixed suffix, so it must be computed after every
                // text field is in the map.
                fields.put("timestamp", ""+new Date().getTime()); //当前的时间戳

                //表单的签名
                fields.put("sign", Utils.getMD5(ServerUrl.getCodeStr(fields,"&")+ "MD5_SIGN_KEY_PLACEHOLDER")); //签名,md5

                //文件字段
                HashMap<String,File> files = new HashMap<String,File>();
                Bitmap bitmapPic;
                // Stops before the last entry because that is the add tile with no file; three
                // pictures give arrImg size 4 and files img0 to img2. Each picture is decoded to a
                // requested size of a third of the screen width by 1.5 times that, e.g. 360 by 540
                // on a 1080 wide screen, written to a jpg named by uptime and index, then recycled
                // to free memory before the next decode.
                for(int i=0;i<arrImg.size()-1; i++) {
                    bitmapPic = BitmapTools.decodeSampledBitmapFromResource(arrImg.get(i).filename, myglobal.SCR_WIDTH/3, myglobal.SCR_WIDTH/3*3/2);
                    //压缩转换文件
                    files.put("img"+i, BitmapTools.convertToFile(bitmapPic, ""+SystemClock.uptimeMillis()+"_"+i, ".jpg"));

                    if(bitmapPic!=null) {
                        bitmapPic.recycle();
                    }
                }

                // The reply, or a failure, arrives asynchronously on handler; 60000 ms is the
                // timeout.
                finalHttp.uploadMap("http://server.example:8080/mlwh-app/addbbs/newTopic.do", fields, files, handler, 60000); //一分钟超时
                break;

            default:
                break;
        }
    }

    /**
     * what 0 carries the parsed reply map, and resultCode "1" means success; string concatenation
     * turns a missing code into "null", which goes to the message branch.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            hideWaitingView();
            switch (msg.what) {
                case 0:
                    HashMap<String,Object> result = (HashMap<String,Object>) msg.obj;
                    try{
                        String code     = ""+result.get("resultCode");	//返回码

                        if("1".equals(code)){
                            shortToast("发帖成功");
                            // finish does not stop this method, so the broadcast is still sent
                            // after the screen is closed.
                            finish();

                            //发送一个刷新列表的广播消息
                            Intent theIntent = new Intent("com.dalvatra.meiliwenhua.newtopic");
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
                        }
                        else{
                            String data = ""+result.get("resultMsg");	//返回值
                            shortToast(data);
                        }
                    }
                    catch(Exception ex){
                        // A null result map throws NullPointerException inside the try and ends
                        // here.
                        shortToast("抱歉数据异常");
                    }
                    break;
                // Any other what value is reported as a network failure.
                default:
                    shortToast("网路不给力!");
                    break;
            }
        };
    };

    /**
     * bAddPlus appends a new add-tile entry; pass false when arrImg already ends with one, as
     * after a removal.
     */
    private void setImgInfoView(boolean bAddPlus) {
        if (bAddPlus) {
            //增加一个加号按钮
            ImgFabuInfo info = new ImgFabuInfo();
            arrImg.add(info);
        }

        //图片信息视图
        LinearLayout liImage = (LinearLayout) findViewById(R.id.liImgList);
        // Cleared first so a rebuild does not stack a second copy of the grid.
        liImage.removeAllViews();

        // Example: 1000 px content width gives a 20 px gap and tiles of (1000 - 60) / 4 = 235 px,
        // four per row with three gaps.
        int m_nContentW = myglobal.SCR_WIDTH - Utils.convertDipToPixels(this, 20);   //左右两边各间隔一点点
        int nSpace = (int) (m_nContentW / 50.0f);   //间隔
        int nImgW = (int) ((m_nContentW - nSpace * 3) / 4.0f);   //图片的大小

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout liAddFrame = null;
        for (int i = 0; i < arrImg.size(); i++) {
            // A new horizontal row starts every fourth item, and rows after the first get a top
            // gap.
            if (i % 4 == 0) {
                liAddFrame = new LinearLayout(this);
                liAddFrame.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);    //宽 和 高
                liAddFrame.setLayoutParams(params);
                if (i != 0) {
                    params.setMargins(0, nSpace, 0, 0);
                }

                liImage.addView(liAddFrame);
            }

            View itemView = mInflater.inflate(R.layout.item_img_2, null);
            liAddFrame.addView(itemView);

            RelativeLayout reFrame = (RelativeLayout) itemView.findViewById(R.id.reFrame);
            ImageView ivImg = (ImageView) itemView.findViewById(R.id.ivImage);
            ImageView ivClose = (ImageView) itemView.findViewById(R.id.ivClose);

            //最后一个图标显示加号按钮
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) reFrame.getLayoutParams();
            params.width = nImgW;
            params.height = nImgW;
            // Only tiles after the first in a row get a left gap, so rows line up with the left
            // edge.
            if (i % 4 != 0) {
                params.setMargins(nSpace, 0, 0, 0);
            }
            reFrame.setLayoutParams(params);

            // The last entry is the add tile with no close button; other tiles clear any old
            // bitmap and then load the local file through imageLoader.
            if (i == arrImg.size() - 1) {
                ivImg.setScaleType(ImageView.ScaleType.FIT_XY);
                ivImg.setImageResource(R.drawable.icon_add_pic);
                ivClose.setVisibility(View.GONE);
            } else {
                ivImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ivImg.setImageBitmap(null);
                imageLoader.displayImage("file://"+arrImg.get(i).filename, ivImg, options,null);

                ivClose.setVisibility(View.VISIBLE);
            }

            // The index is kept as a string tag and parsed back in the listeners; since the grid
            // is rebuilt after each removal, tags always match current arrImg positions.
            ivImg.setTag("" + i);
            ivImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int nPos = Integer.parseInt((String) v.getTag());
                        // Only the add tile responds; taps on picture tiles do nothing.
                        if (nPos == arrImg.size() - 1) {   //选择图片
                            requestPermission(); //请求权限
                            if (m_bPermissionGrant) { //授权了访问
                                pickImage(); //图片选择
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ivClose.setTag("" + i);
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int nPos = Integer.parseInt((String) v.getTag());
                        // The close button is hidden on the add tile, so nPos always names a
                        // picture; the existing add entry stays last, hence the rebuild with
                        // false.
                        arrImg.remove(nPos); //删除图片信息
                        mSelectPath.remove(nPos); //删除图片路径信息

                        setImgInfoView(false);    //重新设置视图
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Asks for storage first, then camera, one request per call; the flag becomes true only when
     * both are already granted.
     */
    private void requestPermission() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { //存储卡写权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERMISSION);
                m_bPermissionGrant = false;
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { //访问摄像机
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_PERMISSION);
                m_bPermissionGrant = false;
            } else
                m_bPermissionGrant = true;
        } catch (Exception e) {
            e.printStackTrace();
            m_bPermissionGrant = false;
        }
    }

    /**
     * Nine is the cap on total pictures, and passing mSelectPath as origin makes the new result
     * replace the old selection rather than add to it.
     */
    private void pickImage() { //图片选择
        int maxNum = 9;
        MultiImageSelector selector = MultiImageSelector.create(this);
        selector.showCamera(true);
        selector.count(maxNum);
        selector.multi();
        selector.origin(mSelectPath);
        selector.start(this, REQUEST_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_IMAGE:
                if (resultCode == RESULT_OK) {
                    // The whole selection comes back, so arrImg is cleared and refilled and the
                    // add entry is appended again.
                    mSelectPath = data.getStringArrayListExtra("select_result");
                    StringBuilder sb = new StringBuilder();
                    arrImg.clear();
                    for (String p : mSelectPath) {
                        ImgFabuInfo info = new ImgFabuInfo();
                        info.filename = p;
                        arrImg.add(info);
                    }
                    setImgInfoView(true);
                }
                break;

            case REQUEST_SECTION:
                // Leaving the section screen with back gives no data, and the current choice is
                // kept.
                if(data == null) {
                    return;
                }
                if (resultCode == RESULT_OK) { //选中一个type 刷新帖子数据
                    String selId = data.getStringExtra("selId");
                    String selName = data.getStringExtra("selName");

                    // An incomplete result is ignored so sectionId and the label stay in step.
                    if (selId == null || selName == null || selName.equals("")) {
                        return;
                    }

                    sectionId = Utils.getIntFromString(selId);
                    tvSectionType.setText(selName);
                }
                break;

            default:
                break;
        }
    }
}
