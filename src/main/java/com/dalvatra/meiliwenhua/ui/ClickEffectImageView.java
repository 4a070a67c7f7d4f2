/*
 * An ImageView that darkens its drawable while pressed and counts a release as a click only if the
 * finger never left the view. The mask color comes from the first styleable attribute, from
 * setMaskColor or from the default. ACTION_DOWN applies the tint and records the bounds.
 * ACTION_MOVE clears it once the touch leaves. ACTION_UP clears it and calls performClick when
 * still inside.
 */
package com.dalvatra.meiliwenhua.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dalvatra.meiliwenhua.R;

/**
 * 带点击效果的图片按钮
 */
public class ClickEffectImageView extends ImageView
{
    public ClickEffectImageView(Context context)
    {
        super(context);
    }

    public  ClickEffectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attr = context.obtainStyledAttributes(attrs,
                R.styleable.ClickEffectImageView);
        if(attr != null){
            // Reads index 0 of the ClickEffectImageView styleable and keeps the default when the
            // attribute is absent. The other constructors always use the default.
            maskColor = attr.getColor(0, maskColor);
            attr.recycle();
        } // end of if
    } // end of constructure ClickEffectImageView(Context context, AttributeSet attrs)

    public ClickEffectImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Set once a move leaves the view. It stays set until the next ACTION_DOWN, so returning
     * inside doesn't restore the click.
     */
    boolean m_bOutOf = false;
    public void setMaskColor(int maskColor)
    {
        this.maskColor = maskColor;
    }

    private Rect rect;
    /**
     * ARGB translucent black with alpha 0x30, roughly 19% opacity.
     */
    public int maskColor = 0x30000000;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean bRet = false;
        // Without a drawable, returning false means the view takes no part in the gesture.
        if (getDrawable() == null)
        { // do nothing
            return bRet;
        }
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:  // 按下
                // SRC_ATOP tints only where the drawable already has opaque pixels, so transparent
                // areas stay clear.
                getDrawable().setColorFilter(maskColor, PorterDuff.Mode.SRC_ATOP);
                invalidate();
                // The bounds are stored in parent coordinates, which is why the move check adds
                // getLeft and getTop to the touch point.
                rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
                this.m_bOutOf = false;
                bRet = true;
                break;
            case MotionEvent.ACTION_CANCEL: // 系统取消
                getDrawable().clearColorFilter();
                invalidate();
                bRet = true;
                break; // end of ACTION_CANCEL
            case MotionEvent.ACTION_UP: // 抬起
                getDrawable().clearColorFilter();
                invalidate();
                if(!this.m_bOutOf) // 没有移出，当作点击
                    this.performClick();
                bRet = true;
                break; // end of ACTION_UP
            case MotionEvent.ACTION_MOVE:
                if(!this.m_bOutOf)
                {
                    // Example: a view spanning left 100 to right 180, with a touch at x 85, maps
                    // to 185, which is outside, so the tint clears.
                    if(!rect.contains(getLeft() + (int) event.getX(), getTop() + (int) event.getY()))
                    {
                        getDrawable().clearColorFilter();
                        invalidate();
                        this.m_bOutOf = true;
                    }
                    bRet = true;
                } // end of if
                break;
            default:
                break;
        } // end of switch
        return bRet;
    } // end of onTouchEvent(MotionEvent event)

}
