/*
 * Base fragment that declares the findViews and initViews steps for subclasses and offers helpers
 * that fill in the shared title bar. Each helper takes the view to search, normally the fragment's
 * inflated layout, and looks the title ids up inside it rather than in the activity.
 */
package com.dalvatra.meiliwenhua;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class BaseFragment extends Fragment implements View.OnClickListener
{
    
    /**
     * Left unassigned by this class; the title helpers do not read it and take their view as a
     * parameter instead.
     */
    protected View rootView;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
    
    protected abstract void findViews();
    
    protected abstract void initViews();
    
    public void titleNameTwo(View rv,String name){
    	 final TextView tv = (TextView)rv.findViewById(R.id.title_two_text);;
         tv.setText(name);
    }
    
    public void titleName(View rv,String name){
    	 TextView tv = (TextView)rv.findViewById(R.id.title_text);
    	 tv.setText(name);
    }
    /**
     * Sets the title text and applies the two drawable ids as backgrounds of the left and right
     * images.
     */
    public void titleMBiName(View rv,String name,int leftid,int rightid){
    	 TextView tv = (TextView)rv.findViewById(R.id.title_text);
    	 ImageView leftimage = (ImageView) rv.findViewById(R.id.leftimage);
     	 ImageView rightimage = (ImageView) rv.findViewById(R.id.rightimage);
     	 leftimage.setBackgroundResource(leftid);
     	 rightimage.setBackgroundResource(rightid);
    	 tv.setText(name);
    }
    
}
