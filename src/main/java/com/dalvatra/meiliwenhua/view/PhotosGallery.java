/*
 * Turns a Gallery of PhotosImageView pages into a photo viewer you can pan and zoom. Two-finger
 * pinches reach onTouch, which scales the selected image around the fingers' midpoint.
 * Single-finger drags reach onScroll, which pans an enlarged image and passes the drag to the
 * Gallery only when the image edge blocks further panning, so the next photo slides in.
 * onTouchEvent watches single-finger releases and treats two quick ones as a double tap that
 * resets the zoom. All three share the imageView field, which each event re-reads from
 * getSelectedView, and the screen bounds measured once in init.
 */
package com.dalvatra.meiliwenhua.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * Registers itself as its own OnTouchListener, so onTouch sees each event first and, by returning
 * false, lets onTouchEvent and the Gallery gesture handling see it next.
 */
public class PhotosGallery extends Gallery implements View.OnTouchListener {

    
    private PhotosImageView imageView;
    
    
    /**
     * Scale of the image when the first finger went down; the pinch factor multiplies this and not
     * the current scale, so repeated move events don't compound.
     */
    private float originalScale;
    
    
    /**
     * Finger distance on the first two-pointer move of a gesture; zero means it is not yet
     * measured.
     */
    private float baseValue;
    
    /**
     * Measured once at construction, with the height reduced by a fixed 52 pixels; both bound the
     * checks that decide whether an image is larger than the screen.
     */
    private int SCREEN_WIDTH,SCREEN_HEIGHT;
    
    private Context context;
    
    public PhotosGallery(Context context) {
        super(context);
        this.context=context;
        init();
    }

    public PhotosGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init();
    }
    

    public PhotosGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        init();
    }
    
    /**
     * Needs context already assigned, which each constructor does before calling it.
     */
    private void init(){
        this.setOnTouchListener(this);
        SCREEN_WIDTH = context.getResources().getDisplayMetrics().widthPixels;
        SCREEN_HEIGHT = context.getResources().getDisplayMetrics().heightPixels-52;
    }
    
    /**
     * Returning false without calling super stops the Gallery from flinging, so a swipe moves the
     * gallery only as far as onScroll passes it on.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }
    
    /**
     * Scaled view width captured at ACTION_DOWN and compared on ACTION_UP to see whether the zoom
     * crossed the screen width during the gesture.
     */
    float imageX=0;
    float downY ;
    /**
     * Set after a first tap and cleared by a timer thread or by a move; volatile because that
     * thread writes it while the UI thread reads it.
     */
    volatile boolean isFY=false;
    
    
    Boolean IsScroll = true;
    /**
     * Each branch pans by the negated distance, because Gallery reports distance as the old
     * position minus the new one. Returning false consumes the drag, and falling through gives it
     * to the Gallery. Example with SCREEN_WIDTH 1080: an image 1500 wide at left -200 has right
     * 1300. Dragging left gives distanceX 30, and because right 1300 >= 1080 the image moves by
     * -30. Once right drops below 1080, no branch matches and the gallery scrolls toward the next
     * photo.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        View view = getSelectedView();
        
        if(view instanceof PhotosImageView){
        	
        	 if(IsScroll){    
            imageView=(PhotosImageView)view;
            float[] value = new float[9]; 
            imageView.getImageMatrix().getValues(value);
            // Displayed size is the intrinsic size times the current scale; panning happens only
            // when this exceeds the screen in some direction.
            int imageWidth = (int) (imageView.getImageWidth() * imageView.getScale());
            int imageHeight = (int) (imageView.getImageHeight() * imageView.getScale());
            if (imageWidth > SCREEN_WIDTH || imageHeight >SCREEN_HEIGHT) {
                // The matrix translation gives the image's left and top edges in view coordinates;
                // right and bottom follow by adding the scaled size.
                float left = value[Matrix.MTRANS_X] ;
                float right = imageWidth + left;
                float top =value[Matrix.MTRANS_Y];
                float buttom = imageHeight + top;
                Log.e("tblr","top:"+top+";buttom:"+buttom+";left:"+left+";right:"+right);
                Rect r=new Rect();
                
                imageView.getGlobalVisibleRect(r);
                
                if(distanceY>=0 && top<=0 && buttom>=SCREEN_HEIGHT){
                    if(distanceX>=0 && right>=SCREEN_WIDTH){
                        imageView.postTranslate(-distanceX, -distanceY);
                        return false;
                    }else if(distanceX<=0 && left<=0){
                        imageView.postTranslate(-distanceX, -distanceY);
                        return false;
                    }else if(distanceX<0 && left>=0){
                        imageView.postTranslate(0, -distanceY);
                        return false;
                    }
                }else if(distanceY<=0 && buttom>=SCREEN_HEIGHT && top<=0){
                    if(distanceX>=0 && right>=SCREEN_WIDTH){
                        imageView.postTranslate(-distanceX, -distanceY);
                        return false;
                    }else if(distanceX<=0&& left<=0){
                        imageView.postTranslate(-distanceX, -distanceY);
                        return false;
                    }else if(distanceX<0 && left>=0){
                        imageView.postTranslate(0, -distanceY);
                        return false;
                    }
                }else if(distanceY>=0&&buttom>=SCREEN_HEIGHT && top>=0){
                    if(distanceX>=0&& right>=SCREEN_WIDTH){
                        imageView.postTranslate(-distanceX, -distanceY);
                        return false;
                    }else if(distanceX<=0&& left<=0){
                        imageView.postTranslate(-distanceX, -distanceY);
                        return false;
                    }else if(distanceX<0 && left>=0){
                        imageView.postTranslate(0, -distanceY);
                        return false;
                    }
                }else if(distanceY<=0&&buttom<=SCREEN_HEIGHT && top<=0){
                    if(distanceX>=0&&right>=SCREEN_WIDTH){
                        imageView.postTranslate(-distanceX, -distanceY);
                        return false;
                    }else if(distanceX<=0&&left<=0){
                        imageView.postTranslate(-distanceX, -distanceY);
                        return false;
                    }else if(distanceX<0 && left>=0){
                        imageView.postTranslate(0, -distanceY);
                        return false;
                    }
                }else if(distanceY<=0&&buttom>=SCREEN_HEIGHT && top>=0){
                    // With the top edge at or below zero and the drag pulling the image down, only
                    // the horizontal part is applied.
                    if(distanceX>=0&&right>=SCREEN_WIDTH){
                        imageView.postTranslate(-distanceX, 0);
                        return false;
                    }else if(distanceX<=0&&left<=0){
                        imageView.postTranslate(-distanceX, 0);
                        return false;
                    }
                }else if(distanceY>=0&&buttom<=SCREEN_HEIGHT && top<=0){
                    if(distanceX>=0&& right>=SCREEN_WIDTH){
                        imageView.postTranslate(-distanceX, 0);
                        return false;
                    }else if(distanceX<=0 && left<=0){
                        imageView.postTranslate(-distanceX, 0);
                        return false;
                    }
                }
                
                }
            	 }
                
            }
        
        // Reached when the image fits the screen or an edge stops the pan, so the Gallery moves
        // between photos.
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View view = getSelectedView();
        if(view instanceof PhotosImageView){
            // Only single-pointer events are handled here; onTouch covers two fingers.
            if(event.getPointerCount()<2){
                imageView=(PhotosImageView)view;
                
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Uses the view width, not the image width, times the scale.
                        imageX=imageView.getScale() * imageView.getWidth();
                        downY =  event.getY();
                        
                        break;
                    case MotionEvent.ACTION_MOVE:
                        isFY = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        // If the scaled width crossed SCREEN_WIDTH between down and up, or
                        // equalled it at down, the release is treated as part of a zoom and
                        // ignored.
                        if((int)imageX < SCREEN_WIDTH && (int)(imageView.getScale() * imageView.getWidth()) >SCREEN_WIDTH ||
                                (int)imageX > SCREEN_WIDTH && (int)(imageView.getScale() * imageView.getWidth()) <SCREEN_WIDTH ||
                                (int)imageX==SCREEN_WIDTH ){
                        }else{
                            // The first release opens a 300 ms window and passes the event on. A
                            // second release while isFY is still true falls through to reset the
                            // zoom. A move clears isFY, so a drag between taps cancels the window.
                            if(!isFY){
                                isFY=true;
                                // clears the double-tap flag after 300 ms
                                new Thread(){
                                    float time=0;
                                    @Override
                                    public void run() {
                                        // Polls every 100 ms, so the flag clears after three
                                        // sleeps, or the loop ends early once a move clears it.
                                        while(isFY){
                                            try {
                                                Thread.sleep(100);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            time+=100;
                                            if(time>=300){
                                                isFY=false;
                                            }
                                        }
                                    }
                                }.start();
                                return super.onTouchEvent(event);
                            }else{
                                isFY=false;
                            }
                            int imageWidth = (int) (imageView.getImageWidth() * imageView.getScale());
                            int imageHeight = (int) (imageView.getImageHeight() * imageView.getScale());
                            // Zooms back to scale 1 unless the scaled image width exactly equals
                            // the screen width.
                            if(imageWidth > SCREEN_WIDTH || imageWidth < SCREEN_WIDTH){
                                imageView.zoomTo(1f, 0, 0);
                            }
                            break;
                        }
                }
            }
        }
        
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View view = getSelectedView();
        if(view instanceof PhotosImageView){
            imageView=(PhotosImageView)view;
            switch (event.getAction()) {
                // 主点按下
                case MotionEvent.ACTION_DOWN:
                    this.originalScale = imageView.getScale();
                    this.baseValue=0;
                    break;
                // 移动
                case MotionEvent.ACTION_MOVE:
                    // 缩放
                    if (event.getPointerCount() == 2) {
                        // The second pointer is the anchor; x + (x0 - x) / 2 is the midpoint
                        // between the two fingers and is used as the zoom focus.
                        float x = event.getX(1) ;
                        float y = event.getY(1) ;
                        float value = (float) Math.sqrt((event.getX(0) - x) * (event.getX(0) - x)
                                + (event.getY(0) - y) * (event.getY(0) - y));
                        if (this.baseValue==0) {
                            this.baseValue=value;
                        } else {
                            // Example: fingers 200 px apart at the first two-pointer move and 300
                            // px apart later give scale 1.5, so an image that started at 2 zooms
                            // to 3.
                            float scale = value / this.baseValue;
                            imageView.zoomTo(this.originalScale * scale, x + (event.getX(0) - x) / 2, y + (event.getY(0) - y) / 2);
                        }
                    }
                    break;
            }
        }
        
        return false;
    }

}
