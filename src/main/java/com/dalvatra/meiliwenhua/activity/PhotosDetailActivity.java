/*
 * Full-screen, swipeable viewer for a list of local images passed as the serializable extra
 * "allImages", opening at the index in "selected". A row of dots, one per image, marks the current
 * image and follows gallery selection. The title button asks for confirmation and then deletes the
 * current image from FinalDb, the list, the adapter and the dots together, and closes the screen
 * once none remain. Each exit through the back view, the back key or the last deletion sets
 * RESULT_OK with no data.
 */
package com.dalvatra.meiliwenhua.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.imagechoose.ImageItem;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.DialogTools;
import com.dalvatra.meiliwenhua.util.StringUtil;
import com.dalvatra.meiliwenhua.widget.PhotosGallery;
import com.dalvatra.meiliwenhua.widget.PhotosImageView;

import java.util.List;

/**
 * 图片详情查看
 */
public class PhotosDetailActivity extends Activity implements View.OnClickListener {
    /**
     * Screen size in pixels, used as each gallery cell's size and as the bound in getScale.
     */
    private int SCREEN_WIDTH;
    private int SCREEN_HEIGHT;
    private FinalBitmap finalBitmap;
    private FinalHttp finalHttp;
    /*所有图片*/
    private List<ImageItem> allImages;
    private LinearLayout ll_head_circle;
    private PhotosGallery mGallery;
    /*点击的当前图片的索引*/
    private int selectedPosition;
    private FinalDb finalDb;
    private UserInfo userInfo;
    private ImageView back, title_paizhao;

    private DialogTools dialogTools;
    private TextView title_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: init sets the layout before findViewById looks up views, and getData must
        // fill allImages before addCircle and the adapter read it.
        init();
        getData();
        findViewById();
        addCircle(selectedPosition, ll_head_circle);
        setListener();
        initGallery();
    }

    private void init() {
        SCREEN_WIDTH = this.getResources().getDisplayMetrics().widthPixels;
        SCREEN_HEIGHT = this.getResources().getDisplayMetrics().heightPixels;
        setContentView(R.layout.activity_photo);
        finalBitmap = AppApplication.instance.getFinalBitmap();
        finalHttp = AppApplication.instance.getFinalHttp();
        finalDb = AppApplication.instance.getFinalDb();
        // get(0) needs at least one stored UserInfo row.
        userInfo = finalDb.findAll(UserInfo.class).get(0);

    }

    private void getData() {
        Bundle bundle = PhotosDetailActivity.this.getIntent().getExtras();
        // With no extras only a toast is shown, and allImages stays unset.
        if (bundle == null) {
            Toast.makeText(this, "没有图片数据！", Toast.LENGTH_LONG).show();
        } else {
            allImages = (List<ImageItem>) bundle.getSerializable("allImages");
            // Bundle.getInt returns 0 when the key is absent, so the viewer then opens at the
            // first image.
            selectedPosition = bundle.getInt("selected");
            System.out.println("selected:" + selectedPosition);
        }
    }

    /**
     * Adds one dot per image, all with the same drawable; only the dot at selectedIndex starts in
     * the selected state.
     */
    private void addCircle(int selectedIndex, ViewGroup group) {
        for (int i = 0; i < allImages.size(); i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(3, 3, 3, 3);
            ImageView image = new ImageView(PhotosDetailActivity.this);
            image.setLayoutParams(lp);
            Drawable drawble = getResources().getDrawable(R.drawable.circle_selected_adv);
            image.setImageDrawable(drawble);
            if (i == selectedIndex) {
                image.setSelected(true);
            }
            group.addView(image);
        }
    }

    private void findViewById() {
        back = (ImageView) findViewById(R.id.back);
        title_content = (TextView) findViewById(R.id.title_content);
        title_paizhao = (ImageView) findViewById(R.id.title_paizhao);
        title_content.setText("查看图片");

        // 左右滑动图片
        mGallery = (PhotosGallery) findViewById(R.id.photosdetail_gallery);

        // 点位图片
        ll_head_circle = (LinearLayout) findViewById(R.id.ll_head_circle);

    }

    private void setListener() {
        back.setOnClickListener(this);
        title_paizhao.setOnClickListener(this);
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Keeps selectedPosition in step with the image on screen, so a delete removes that image.
        // It also re-marks the dots so only one is selected, e.g. swiping to index 2 of 4 selects
        // dot 2 and clears the others.
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = position;
                for (int i = 0; i < ll_head_circle.getChildCount(); i++) {
                    if (i == position) {
                        ll_head_circle.getChildAt(i).setSelected(true);
                    } else {
                        ll_head_circle.getChildAt(i).setSelected(false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    private void initGallery() {

        mAdapter = new PhotosGalleryAdapter(this);
        mGallery.setHorizontalFadingEdgeEnabled(false);
        mGallery.setVerticalFadingEdgeEnabled(false);
        mGallery.setAdapter(mAdapter);
        mGallery.setSelection(selectedPosition);


    }

    /**
     * Returns the smaller of the width and height ratios, so the image fits the screen and keeps
     * its shape. For a 1080x1920 screen and a 540x1200 bitmap, the ratios are 2.0 and 1.6, so 1.6
     * is used and the result is 864x1920.
     */
    private float getScale(Bitmap map) {
        float vScale;
        float hScale;

        hScale = (float) SCREEN_WIDTH / (float) map.getWidth();
        vScale = (float) SCREEN_HEIGHT / (float) map.getHeight();

        if (hScale < vScale) {
            return hScale;
        } else {
            return vScale;
        }
    }

    private PhotosGalleryAdapter mAdapter;

    /**
     * Items are known only by position: getItem and getItemId both return the index into
     * allImages.
     */
    public class PhotosGalleryAdapter extends BaseAdapter {
        private Context mContext;

        PhotosGalleryAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return allImages.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {

            PhotosImageView imageView;
            // Only newly made views get full-screen layout params; a recycled view already has
            // them.
            if (convertView == null) {
                imageView = new PhotosImageView(mContext);

                // ImageView 布局参数
                Gallery.LayoutParams params = new Gallery.LayoutParams(SCREEN_WIDTH, SCREEN_HEIGHT);
                imageView.setLayoutParams(params);
                imageView.setBackgroundColor(Color.TRANSPARENT);       //背景
                convertView = imageView;
            } else {
                imageView = (PhotosImageView) convertView;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at half the width and height, a quarter of the pixels, before scaling to fit
            // the screen.
            options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeFile(allImages.get(position).getImagePath(), options);
            // If decoding fails, the view is returned unchanged, so a recycled view keeps its
            // previous picture.
            if (bitmap != null) {
                float scaleValue = getScale(bitmap);
                int w = (int) (bitmap.getWidth() * scaleValue);
                int h = (int) (bitmap.getHeight() * scaleValue);
                Bitmap zoomBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                // The scaled size is passed to the PhotosImageView along with the bitmap.
                imageView.setImageWidth(w);
                imageView.setImageHeight(h);
                imageView.setImageBitmap(zoomBitmap);
            }

            return convertView;

        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                setResult(RESULT_OK, null);
                finish();
                break;

            case R.id.title_paizhao:
                dialogTools = new DialogTools(PhotosDetailActivity.this);
                // The activity is passed to showDialogConfirm as the click listener; the btn_ok
                // case below handles its confirm button.
                dialogTools.showDialogConfirm("确定删除？", "确定", PhotosDetailActivity.this);
                break;

            case R.id.btn_ok:
                dialogTools.dismiss();
                if (allImages.size() == 0) {
                    StringUtil.toast(PhotosDetailActivity.this, "已经没有图片可删!");
                } else {
                    // Deletes from the database first, then from the list and the dots at the same
                    // index, so the list and the dots stay aligned.
                    finalDb.deleteById(ImageItem.class, allImages.get(selectedPosition).getId());
                    allImages.remove(selectedPosition);
                    mAdapter.notifyDataSetChanged();
                    ll_head_circle.removeViewAt(selectedPosition);
                    if (allImages.size() == 0) {// 当删除一张无图片时，返回
                        setResult(RESULT_OK, null);
                        finish();

                    } else {// 当删除一张还有图片时，删除圆点指示
                        // If the last item was deleted, the previous dot is marked; otherwise the
                        // dot that moved into the same index is marked. For example, with 3
                        // images, deleting index 2 marks dot 1. selectedPosition itself is not
                        // changed here.
                        if (selectedPosition == allImages.size())
                            ll_head_circle.getChildAt(selectedPosition - 1).setSelected(true);
                        else
                            ll_head_circle.getChildAt(selectedPosition).setSelected(true);
                    }
                }
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // 结果须在关闭页面前设置
        setResult(RESULT_OK, null);
        super.onBackPressed();  //返回键
        finish();
    }
}
