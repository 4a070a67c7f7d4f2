/*
 * Makes a group of views act as a single-choice set. The chosen view is selected, disabled so it
 * cannot be tapped again, and given the selected colour. Every other view in the group is
 * deselected, enabled and given the unselected colour. Colours are either passed per call or
 * stored with setSelectedAndUnselectedColor; the overloads without colour arguments read the
 * stored fields, which stay 0 until that setter is called.
 */
package com.dalvatra.meiliwenhua.util;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

public class HandlerButton {
	private  int selectedColor;
	private  int unselectedColor;
	private  Context context;
	public HandlerButton(Context context){
		this.context = context;
	}
	public void setSelectedAndUnselectedColor(int selectedColor, int unselectedColor){
		this.selectedColor = selectedColor;
		this.unselectedColor = unselectedColor;
	}
	/**
	 * 处理一组button互斥
	 * @param view
	 * @param mButtons
	 * @param selectedColor
	 * @param unselectedColor
	 */
	public  void handleButton(TextView view, List<TextView> mButtons, int selectedColor, int unselectedColor){
		
		// The chosen view is updated even if it is not in mButtons; list entries are compared by
		// identity, not equals.
		view.setSelected(true);
		view.setEnabled(false);
		view.setTextColor(selectedColor);
		
		for(TextView mButton : mButtons){
			
			if(mButton != view){
				mButton.setSelected(false);
				mButton.setEnabled(true);
				mButton.setTextColor(unselectedColor);
			}
		}
		
		
	}
	/** 
	 * 处理一组button互斥
	 * @param view
	 * @param mButtons
	 */
	public  void handleButton(TextView view, List<TextView> mButtons){
		
		view.setSelected(true);
		view.setEnabled(false);
		view.setTextColor(selectedColor);
		
		for(TextView mButton : mButtons){
			
			if(mButton != view){
				mButton.setSelected(false);
				mButton.setEnabled(true);
				mButton.setTextColor(unselectedColor);
			}
		}
		
		
	}
	/**
	 * 处理一组button互斥
	 * @param view
	 * @param layout
	 * @param mButtons
	 * @param layouts
	 */
	public  void handleButton(TextView view, LinearLayout layout, List<TextView> mButtons, List<LinearLayout> layouts){
		// The chosen layout is disabled alongside its text view.
		view.setSelected(true);
		view.setEnabled(false);
		layout.setSelected(true);
		layout.setEnabled(false);
		
		view.setTextColor(selectedColor);
		// Indexes both lists with the layouts count, so they must be parallel and mButtons at
		// least as long as layouts, otherwise get throws.
		for (int i = 0; i < layouts.size(); i++) {
			TextView mButton = mButtons.get(i);
			if(mButton != view){
				mButton.setSelected(false);
				mButton.setEnabled(true);
				mButton.setTextColor(unselectedColor); 
			}
			LinearLayout layout2 = layouts.get(i);
			if(layout2 != layout){
				layout2.setSelected(false);
				layout2.setEnabled(true);				
			}
		}
		
		
	}
	
	/**
	 * 处理一组RadioButton互斥
	 * @param view
	 * @param mButtons
	 */
	public  void handleRadioButton(RadioButton view, List<RadioButton> mButtons){
		
		view.setSelected(true);
		view.setEnabled(false);
		view.setTextColor(selectedColor);
		
		for (int i = 0; i < mButtons.size(); i++) {
			RadioButton mButton = mButtons.get(i);
			if(mButton != view){
				mButton.setSelected(false);
				mButton.setEnabled(true);
				mButton.setTextColor(unselectedColor); 
			}
		}
	}
	
	/**
	 * 处理一组包含很多TextView的LinearLayout互斥
	 * @param mLayout
	 * @param layouts
	 */
	public  void handleButton2(LinearLayout mLayout, List<LinearLayout> layouts){
		// The chosen layout's enabled state is left as it is, while every other layout is
		// re-enabled; every child must be a TextView or the cast throws.
		for (int i = 0; i < layouts.size(); i++) {
			LinearLayout layout2 = layouts.get(i);
			if(mLayout == layout2){
				for (int j = 0; j < layout2.getChildCount(); j++) {
					TextView view = (TextView) layout2.getChildAt(j);
					view.setSelected(true);
					view.setTextColor(selectedColor);
					
				}
			}else{
				layout2.setEnabled(true);
				for (int j = 0; j < layout2.getChildCount(); j++) {
					TextView view = (TextView) layout2.getChildAt(j);
					view.setSelected(false);
					view.setTextColor(unselectedColor);
				}
			}
			
			
		}
		
	}
	/**
	 * 返回v在mButtons中的位置，找不到时返回0
	 * @param v
	 * @param mButtons
	 */
	public  int getIndex(TextView v, List<TextView> mButtons){
		// A miss also gives 0, so a caller cannot tell it apart from a match on the first element;
		// the first identical entry wins.
		int index = 0;
		for (int i = 0; i < mButtons.size(); i++) {
			TextView textView = mButtons.get(i);
			if(v == textView){
				index = i;
				break;
			}
		}
		return index;
	}
	
}
