/*
 * Shows a short toast, centred on screen, that displays the given text in the mytoast layout.
 */
package com.dalvatra.meiliwenhua.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.meiliwenhua.R;

public class ToastUtil {
    
    /**
     * Each call replaces it, so it holds only the most recently shown toast.
     */
    private static Toast toast;
   
    public static void showToast(Context context,String str){
        LayoutInflater inflater = (LayoutInflater) 
        		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View toastView = inflater.inflate(R.layout.mytoast, null);
        toast=new Toast(context);
        
        TextView top = (TextView) toastView.findViewById(R.id.toastvalue);
        top.setText(str);
        // Centred, then offset by 17 pixels on each axis.
        toast.setGravity(Gravity.CENTER, 17, 17);
        // 0 is the value of Toast.LENGTH_SHORT.
        toast.setDuration(0);
        toast.setView(toastView);
        toast.show();
    }
    
}
