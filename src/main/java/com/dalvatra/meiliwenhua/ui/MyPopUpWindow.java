/*
 * A PopupWindow that lists PopUpItem rows inside the secPopupBody of a caller-supplied view. Each
 * row carries its item's tag. onClick forwards that tag with the stored type to OnPopupLtn and
 * then dismisses. Both item-building constructors store the new window in the static myPopUp
 * returned by Instance, so only the latest one is reachable. The (Context, int) constructor sets
 * no content and doesn't register itself.
 */
package com.dalvatra.meiliwenhua.ui;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.data.PopUpItem;

import java.util.ArrayList;

public class MyPopUpWindow extends PopupWindow implements View.OnClickListener
{

    private View       mainView;
    private OnPopupLtn mPopupLtn;
    private final Context mCntx;

    /**
     * Passed back unchanged to OnPopupLtn with every selection so that one listener can tell
     * popups apart.
     */
    private byte type;
    public static MyPopUpWindow myPopUp;
    public static final byte TYPE_FIEND_SETTING = 0;
    public static MyPopUpWindow Instance(){
        return myPopUp;
    }


    public MyPopUpWindow(Context context,int type){
        super(context);
        mCntx = context;
        this.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        this.setTouchable(true);
        this.setOutsideTouchable(true);
        // A non-null background lets outside touches and the back key dismiss the window.
        this.setBackgroundDrawable(new BitmapDrawable());

    }

    public MyPopUpWindow(Context context,View _mainView,byte type,ArrayList<PopUpItem> arrItems,OnPopupLtn onPopLtn)
    {
        super(_mainView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainView = _mainView;
        mCntx = context;
        myPopUp = this;
        this.mPopupLtn = onPopLtn;
        setEvent();
        setItems(type, arrItems);
    }

    public MyPopUpWindow(Context context,View _mainView,byte type,ArrayList<PopUpItem> arrItems,OnPopupLtn onPopLtn,int layoutItem)
    {
        super(_mainView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainView = _mainView;
        mCntx = context;
        myPopUp = this;
        this.mPopupLtn = onPopLtn;
        setEvent();
        setItems(type, arrItems,layoutItem);
    }



    private void setEvent()
    {
        this.setTouchable(true);
        // Focusable is needed for the back key to reach and close the popup.
        this.setFocusable(true);
        this.setOutsideTouchable(true);

        // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
        this.setBackgroundDrawable(new BitmapDrawable());
    }


    private void setItems(byte type,ArrayList<PopUpItem> arrItems)
    {
        this.type = type;
        // An empty or null list asks to dismiss but still rebuilds the body below, leaving it
        // empty.
        if(arrItems == null || arrItems.size() == 0)
            this.dismiss();

        LinearLayout secPopupBody = (LinearLayout) mainView.findViewById(R.id.secPopupBody);

        // Tapping anywhere on the container outside an item row closes the popup.
        mainView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });


        LayoutInflater inflater = LayoutInflater.from(mCntx);
        // Clears rows left by an earlier build before adding new ones.
        secPopupBody.removeAllViews();
        if(arrItems == null)
            return;
        for (PopUpItem item : arrItems)
        {
            View itemView = inflater.inflate(R.layout.lyt_popup_item_black, null);
            itemView.findViewById(R.id.secPopUpItem).setOnClickListener(this);
            // The tag is what onClick reports, so an item with a null tag just closes the popup
            // without notifying the listener.
            itemView.findViewById(R.id.secPopUpItem).setTag(item.tag);
            // A drawable id of -1 means no icon, and the icon view is removed from the layout.
            if(item.drawbleId != -1)
                ((ImageView)(itemView.findViewById(R.id.ivPopUpIcon))).setImageResource(item.drawbleId);
            else
                ((ImageView)(itemView.findViewById(R.id.ivPopUpIcon))).setVisibility(View.GONE);
            ((TextView)(itemView.findViewById(R.id.tvPopUpText))).setText(item.title);
            secPopupBody.addView(itemView);
        }
    }

    private void setItems(byte type,ArrayList<PopUpItem> arrItems,int layoutItem)
    {
        this.type = type;
        if(arrItems == null || arrItems.size() == 0)
            this.dismiss();

        LinearLayout secPopupBody = (LinearLayout) mainView.findViewById(R.id.secPopupBody);

        mainView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });


        LayoutInflater inflater = LayoutInflater.from(mCntx);
        secPopupBody.removeAllViews();
        if(arrItems == null)
            return;
        for (PopUpItem item : arrItems)
        {
            // Inflates the caller's row layout, which must contain secPopUpItem, ivPopUpIcon and
            // tvPopUpText. Unlike the other variant, the icon is always set, with no -1 check.
            View itemView = inflater.inflate(layoutItem, null);
            itemView.findViewById(R.id.secPopUpItem).setOnClickListener(this);
            itemView.findViewById(R.id.secPopUpItem).setTag(item.tag);
            ((ImageView)(itemView.findViewById(R.id.ivPopUpIcon))).setImageResource(item.drawbleId);
            ((TextView)(itemView.findViewById(R.id.tvPopUpText))).setText(item.title);
            secPopupBody.addView(itemView);
        }
    }

    public int getViewWidth(){
        // Measures with no size limit to get the content's natural width before the window is
        // shown, for example to compute an offset.
        mainView.measure(View.MeasureSpec.UNSPECIFIED,View.MeasureSpec.UNSPECIFIED);

        int width = mainView.getMeasuredWidth();

        return width;
    }

    public interface OnPopupLtn{
        public void onSelPopItem(String tag,byte type);
    }

    public void showAsDropDown(View anchor, int xoff, int yoff,boolean isAnim) {
        // A second call while showing is ignored, and any exception from showing is swallowed.
        if (!this.isShowing())
        {
            try{
                // -1 selects the default animation and 0 disables it. It is set before the window
                // is shown.
                this.setAnimationStyle(isAnim ? -1 : 0);
                super.showAsDropDown(anchor, xoff, yoff);
            }catch (Exception e){

            }
        }

    }

    public void showAtLocation(View parent, int gravity, int x, int y,boolean isAnim) {
        // Unlike showAsDropDown, this neither checks whether the window is already showing nor
        // catches exceptions.
        this.setAnimationStyle(isAnim ? -1 : 0);

        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void update(View anchor, int xoff, int yoff, int width, int height) {
        super.update(anchor, xoff, yoff, width, height);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.secPopupBody:
                this.dismiss();
                break;
            default :
                break;
        }

        // Every click ends in dismissal. The listener runs first, and only for a tagged row,
        // receiving the tag as a string and the stored type.
        if(v.getTag() == null)
            this.dismiss();
        else
        {
            if (this.mPopupLtn != null)
                this.mPopupLtn.onSelPopItem(v.getTag().toString(), this.type);
            this.dismiss();
        }
    }
}
