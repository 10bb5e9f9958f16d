/*
 * Wraps a non-cancelable Dialog showing a loading layout with a tip text, built once in the
 * constructor from resources looked up by name; the other methods forward to that dialog or text
 * view.
 */
package me.gall.totalpay.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;

import me.gall.totalpay.android.UtilLegacy;

public class TPProgressDialog {

	Dialog mDialog;
	TextView mTipTextView;
	boolean mCostomServiceEnabled;
	Context mContext;

	/**
	 * The layout's dialog_view LinearLayout becomes the content at wrap_content size, styled by
	 * tp_loading_dialog. If a lookup throws FileNotFoundException it is only printed, and mDialog
	 * and mTipTextView stay null.
	 */
	public TPProgressDialog(Context context) {
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		try {
			View v = inflater.inflate(UtilLegacy.getLayoutIdentifier(context, "tp_progress_dialog"),
					null);
			LinearLayout layout = (LinearLayout) v
					.findViewById(UtilLegacy.getViewIdentifier(context, "dialog_view"));
			mTipTextView = (TextView) v.findViewById(UtilLegacy.getViewIdentifier(context, "tipTextView"));
			mDialog = new Dialog(context, UtilLegacy.getStyleIdentifer(context, "tp_loading_dialog"));
			mDialog.setCancelable(false);
			mDialog.setContentView(layout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The Context must be an Activity because of the cast; a finishing Activity gets no dialog.
	 */
	public void show() {
		if (!((Activity) mContext).isFinishing())
			mDialog.show();
	}

	public void setCancelable(boolean bool) {
		mDialog.setCancelable(bool);
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	/**
	 * Hides the window but keeps the dialog for a later show, unlike dismiss.
	 */
	public void hide() {
		mDialog.hide();
	}


	public boolean isShowing() {
		return mDialog.isShowing();
	}

	public void setMessage(String s) {
		mTipTextView.setText(s);
	}
}
