/*
 * Shows a simple message dialog with a title and a text. It builds a single Dialog from a layout
 * on the first call and keeps it in a field for reuse. Every call, including the first, puts the
 * given title and content into that dialog and shows it, and both of its buttons only close it.
 */
package com.dalvatra.meiliwenhua.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;

public class DialogInfo {
	private Dialog loadDialog;
	public void delShowDialog(Context context,String title,String content) {
		// The context is used only on the first call; later calls keep showing the dialog built
		// with that first context, whatever context they pass.
		if (loadDialog == null) {
			loadDialog = new Dialog(context, R.style.DialogTheme);
			loadDialog.setContentView(R.layout.dialog_normal_soldout);
			Button okayBtn = (Button) loadDialog.findViewById(R.id.okay);
			TextView contentinfo = (TextView) loadDialog.findViewById(R.id.content);
			TextView contentinfos = (TextView) loadDialog.findViewById(R.id.title);
			contentinfo.setText(content);

			contentinfos.setText(title);
			okayBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadDialog.dismiss();
				}
			});
			Button cancelBtn = (Button) loadDialog.findViewById(R.id.cancel);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadDialog.dismiss();
				}
			});
			// The back key closes the dialog, but touches outside it do not. Together with the two
			// buttons, these are the only ways to close it.
			loadDialog.setCancelable(true);
			loadDialog.setCanceledOnTouchOutside(false);
		}
		
		((TextView) loadDialog.findViewById(R.id.content)).setText(content);
		((TextView) loadDialog.findViewById(R.id.title)).setText(title);
		// Because the text is set before show(), calling this again while the dialog is open just
		// replaces the message that is displayed.
		loadDialog.show();
	}
}
