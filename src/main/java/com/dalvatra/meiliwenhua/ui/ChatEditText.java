/*
 * An EditText that sends message code 502 to a supplied Handler after a context-menu paste. While
 * isProcessingBack is set, it also passes the back key to an OnBackPressListener before the input
 * method handles it.
 */
package com.dalvatra.meiliwenhua.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dalvatra.meiliwenhua.common.Utils;

public class ChatEditText extends EditText
{

	private Handler mHandler = null;
	OnBackPressListener mOnBackPressListener;
	boolean isProcessingBack = false;
    private final Context context;

	public ChatEditText(Context context)
	{
		super(context);
		this.context = context;

	}

	public ChatEditText(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	public ChatEditText(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
	}

	public void setOnBackPressListener(OnBackPressListener onBackPressListener){
		mOnBackPressListener = onBackPressListener;
	}

	public interface OnBackPressListener{
		public boolean onBackPressed();
	}
	
	public boolean isProcessingBack()
	{
		return isProcessingBack;
	}
	
	public void setProcessingBack(boolean isProcessingBack)
	{
		this.isProcessingBack = isProcessingBack;
	}

	@Override
	public boolean onTextContextMenuItem(int id)
	{
		// The default cut, copy or paste runs first, so the hooks below see the text already
		// changed, and the default's result is returned.
		boolean conusmed = super.onTextContextMenuItem(id);
		switch (id) {
		case android.R.id.cut:
			onTextCut();
			break;
		case android.R.id.copy:
			onTextCopy();
			break;
		case android.R.id.paste:
			onTextPaste();
			break;
		}
		return conusmed;
	}

	public void onTextCut()
	{

	}

	public void onTextCopy()
	{

	}

	public void onTextPaste()
	{
		if(mHandler != null)
		{
			// Only notifies when setHandler has been called. Message code 502 carries no payload.
			Utils.gotoHandler(502, 0, "", mHandler);
		}
	}

	public void setHandler(Handler mHandler)
	{
		this.mHandler = mHandler;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		
		// Only while the flag is set and a listener exists does the listener's return value decide
		// whether back is consumed before the keyboard sees it. Otherwise the default handling
		// applies.
		if (isProcessingBack) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (mOnBackPressListener != null) {
					return mOnBackPressListener.onBackPressed();
				}
			}
		}
		return super.onKeyPreIme(keyCode, event);

	}
}
