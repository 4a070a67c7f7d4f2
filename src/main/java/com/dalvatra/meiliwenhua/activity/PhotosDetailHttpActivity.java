/*
 * Shows a full-screen, swipeable gallery of the image URLs passed in the extras, starting at the
 * given position. A row of dots tracks which image is selected. initViews fixes the order: init
 * sets the screen size and the shared helpers, getData reads the URL list, and only then are the
 * dots, listeners and adapter built, all of which read that list. Each image is taken from the
 * FinalBitmap cache and scaled to fit the screen. A cache miss starts an ImageLoader download,
 * whose completion asks the adapter to rebuild its views.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.BaseActivity;
import com.dalvatra.meiliwenhua.MyApplication;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.util.LogUtil;
import com.dalvatra.meiliwenhua.widget.PhotosGallery;
import com.dalvatra.meiliwenhua.widget.PhotosImageView;

import java.util.ArrayList;

/**
 * 类名称：PhotosDetailHttpActivity
 * 类描述： 查看图片
 */
public class PhotosDetailHttpActivity extends BaseActivity {
    /** 手机高宽 **/
    private int SCREEN_WIDTH, SCREEN_HEIGHT;
    /**
     * URL list from the "allImages" extra. It sets the adapter count and the number of dots.
     */
    private ArrayList<String> allImages;
    private PhotosGallery mGallery;
    private PhotosGalleryAdapter mAdapter;
    /**
     * Index of the image in view. It starts from the "selected" extra and follows the gallery's
     * selection.
     */
    private int selectedPosition;
    private String id;

    private FinalBitmap finalBitmap;
    private FinalHttp finalHttp;
    private FinalDb finalDb;
    private LinearLayout ll_head_circle;


    @Override
    protected void findViews() {
        setContentView(R.layout.activity_photo);

        mGallery = (PhotosGallery) findViewById(R.id.photosdetail_gallery);
        ll_head_circle = (LinearLayout)findViewById(R.id.ll_head_circle);
    }

    @Override
    protected void initViews() {
        super.titleEvent("查看图片");
        init();
        getData();
        addCircle(selectedPosition, ll_head_circle);
        setListener();
        initGallery();
    }

    private void init() {
        SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
        // 52 pixels are taken off the display height. The result sizes each gallery item and
        // limits the fit scale in getScale.
        SCREEN_HEIGHT = getResources().getDisplayMetrics().heightPixels - 52;
        finalBitmap = MyApplication.getInstance().getFinalBitmap(this);
        finalHttp = MyApplication.getInstance().getFinalHttp();
        finalDb = MyApplication.getInstance().getFinalDb();
    }


    private void getData() {
        Bundle b = getIntent().getExtras();
        // Without extras, only a toast is shown. allImages and selectedPosition keep their
        // defaults.
        if (b == null) {
            Toast.makeText(this, "没有图片数据！", Toast.LENGTH_LONG).show();
        } else {
            allImages = (ArrayList<String>) b.getSerializable("allImages");
            selectedPosition = b.getInt("selected");
            id = b.getString("machineID");
            System.out.println("selected:" + selectedPosition+"id = = "+id);
        }
    }

    /**
     * Adds one dot per image to the container and marks only the dot at index as selected.
     * Selected state is the only difference between the dots.
     */
    private void addCircle(int index, ViewGroup ll_qiu) {
        // 添加小圆点
        for (int i = 0; i < allImages.size(); i++) {
            LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rlParams.setMargins(3, 3, 3, 3);
            ImageView view = new ImageView(this);
            view.setLayoutParams(rlParams);
            Drawable drawableNormal = getResources().getDrawable(R.drawable.circle_selected_adv);
            view.setImageDrawable(drawableNormal);
            if (i == index) {
                view.setSelected(true);
            }
            ll_qiu.addView(view);
        }
    }

    private void setListener() {
        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Keeps selectedPosition and the dots in step, so that exactly the dot at the new position
        // is selected.
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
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

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Fading edges are turned off, and the gallery opens at the image chosen in the extras.
     */
    private void initGallery() {
        mAdapter = new PhotosGalleryAdapter(PhotosDetailHttpActivity.this);
        mGallery.setHorizontalFadingEdgeEnabled(false);
        mGallery.setVerticalFadingEdgeEnabled(false);
        mGallery.setAdapter(mAdapter);
        mGallery.setSelection(selectedPosition);
    }

    /**
     * Returns the smaller of the width and height ratios, so the whole image fits inside
     * SCREEN_WIDTH by SCREEN_HEIGHT. Example: screen 1080x1548 and bitmap 540x1032 give ratios 2.0
     * and 1.5. The scale is 1.5, which draws the image at 810x1548.
     */
    private float getScale(Bitmap bmp) {
        float scaleWidth = (float) SCREEN_WIDTH / bmp.getWidth();
        float scaleHeight = (float) SCREEN_HEIGHT / bmp.getHeight();
        float scaleBit;
        if (scaleWidth < scaleHeight) {
            scaleBit = scaleWidth;
        } else
            scaleBit = scaleHeight;
        return scaleBit;
    }

    public class PhotosGalleryAdapter extends BaseAdapter {

        private Context mContext;

        PhotosGalleryAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return allImages.size();
        }

        public Object getItem(int position) {
            return allImages.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            PhotosImageView iv = null;
            if (convertView == null) {
                iv = new PhotosImageView(mContext);
                // Each new item fills the screen area computed in init, on a black background.
                // Reused views keep these settings.
                iv.setLayoutParams(new Gallery.LayoutParams(SCREEN_WIDTH, SCREEN_HEIGHT));
                iv.setBackgroundColor(Color.BLACK);
                convertView = iv;
            } else {
                iv = (PhotosImageView) convertView;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            String imgpath = allImages.get(position);
            LogUtil.e(imgpath+"  " +
                    "图片");
            // The cache is checked first. On a miss the image is downloaded off the UI thread into
            // the cache, and the views are built again once it is there.
            Bitmap bitmap = finalBitmap.getBitmapFromCache(imgpath);
            if(bitmap == null) {
                ImageLoader.getInstance().loadImage(imgpath, new DisplayImageOptions.Builder()
                        .cacheInMemory(true).cacheOnDisk(true).build(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        notifyDataSetChanged();
                    }
                });
            }

            if (bitmap != null) {
                // Only a cached bitmap is drawn. It is resized by the fit scale, and that size is
                // passed to the view as well.
                float scale = getScale(bitmap);
                int w = (int) (bitmap.getWidth() * scale);
                int h = (int) (bitmap.getHeight() * scale);
                // A width or height that rounds to 0 makes createScaledBitmap throw. The catch
                // logs it and leaves the view unchanged.
                try {
                    Bitmap decodeBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                    iv.setImageWidth(w);
                    iv.setImageHeight(h);
                    iv.setImageBitmap(decodeBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return convertView;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen and consumes the key. Other keys return false without reaching
        // the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else
            return false;
    }
}
