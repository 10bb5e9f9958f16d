/*
 * Builds a dialog from a layout resource looked up by name and fills in a title, a message and up
 * to two buttons set beforehand through setters. The setters only store fields; show applies them
 * to a fresh AlertDialog on each call, so they affect the next show. One instance is shared per
 * Context, and getInstance replaces it, with default settings, whenever a different Context is
 * passed. An optional sticky message can be appended below the content, and long content gets a
 * fixed-height scroll area.
 */
package me.gall.totalpay.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import me.gall.totalpay.android.UtilLegacy;
import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

public class TPAlertDialog {
	/**
	 * Static, so it holds the Context of the latest instance; getInstance compares against it to
	 * decide whether to rebuild.
	 */
	static Context mContext;
	private static TPAlertDialog instance;
	Dialog mDialog;
	View.OnClickListener mPositiveButtonListener;
	View.OnClickListener mNegativeButtonListener;
	String mContentMsg;
	String mPositiveBtnMsg;
	String mNegativeBtnMsg;

	String mStickMsg;
	String mTitle;
	boolean mStickMsgEnabled;
	boolean mCancelable;

	TextView mContentTextView;
	Button mPositiveBtn;
	Button mNegativeBtn;
	TextView mTitleView;
	View.OnClickListener mDefaultListener;
	ScrollView mMainScrollView;

	Window window;

	private TPAlertDialog(Context context) {
		this.mCancelable = true;
		mContext = context;
		mContentMsg = "";
		this.mStickMsgEnabled = false;
	}

	/**
	 * Reuses the instance only for the very same Context object (reference comparison); otherwise
	 * a new instance with defaults replaces it.
	 */
	public static TPAlertDialog getInstance(Context context) {
		if (instance == null || mContext != context) {
			instance = new TPAlertDialog(context);
		}
		return instance;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public void setPositiveButton(String msg,
			View.OnClickListener listener) {
		this.mPositiveButtonListener = listener;
		this.mPositiveBtnMsg = msg;
	}

	public void setNegativeButton(String msg,
			View.OnClickListener listener) {
		this.mNegativeButtonListener = listener;
		this.mNegativeBtnMsg = msg;
	}

	public void setMessage(String msg) {
		this.mContentMsg = msg;
	}

	public void setCancelable(boolean bool) {
		this.mCancelable = bool;
	}

	/**
	 * mContext must be an Activity because of the cast; if it is finishing, nothing is shown. The
	 * custom layout is set after mDialog.show(), since AlertDialog installs its own content when
	 * first shown.
	 */
	public void show() {
		if (!((Activity) mContext).isFinishing()) {
			mDialog = new AlertDialog.Builder(mContext).create();
			// Fallback that just closes the dialog, used for any button that has text but no
			// listener.
			mDefaultListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			};
			mDialog.show();
			mDialog.setCancelable(this.mCancelable);
			window = mDialog.getWindow();
			try {
				window.setContentView(UtilLegacy.getLayoutIdentifier(mContext, "tp_alert_dialog"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			mMainScrollView = (ScrollView) window
					.findViewById(UtilLegacy.getViewIdentifier(mContext, "tp_main_scrollview"));
			mTitleView = (TextView) window.findViewById(UtilLegacy.getViewIdentifier(mContext, "tp_alert_title"));
			mContentTextView = (TextView) window.findViewById(UtilLegacy.getViewIdentifier(mContext, "tp_alert_content"));
			mPositiveBtn = (Button) window.findViewById(UtilLegacy.getViewIdentifier(mContext, "tp_alert_left_btn"));
			mNegativeBtn = (Button) window.findViewById(UtilLegacy.getViewIdentifier(mContext, "tp_alert_right_btn"));
			if (this.mTitle != null) {
				mTitleView.setText(this.mTitle);
			}
			
			String content = this.mContentMsg;
			if(this.mStickMsgEnabled){
				content += "\n\r\n"+this.mStickMsg;
			}

			if (content != null) {
				mContentTextView.setText(content);

				String contentBytes;
				try {
					// Encoding to gb2312 and decoding as iso-8859-1 yields one char per byte, so
					// length() is the gb2312 byte count: a Chinese character counts 2 and an ASCII
					// character 1, so 120 Chinese characters give 240.
					contentBytes = new String(content.getBytes("gb2312"), "iso-8859-1");
					Log.d(UtilLegacy.getLogName(getClass()),
							"content length:" + contentBytes.length());
					// Above 200 bytes the scroll view gets a fixed height of 150 dip in landscape
					// or 200 dip in portrait (height greater than width), scaled by density: 200
					// dip at density 2.0 is 400 px. Shorter content keeps the layout's own height.
					int maxContentBytes = 200;
					if (contentBytes.length() > maxContentBytes) {
						int mainBodyHeightInDip = 150;
						int mainBodyHeightInDipPortrait = 200;
						if (mContext.getResources().getDisplayMetrics().heightPixels > mContext
								.getResources().getDisplayMetrics().widthPixels) {
							mainBodyHeightInDip = mainBodyHeightInDipPortrait;
						}
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								(int) (mainBodyHeightInDip * mContext.getResources().getDisplayMetrics().density));
						// The new params start with no rules, so the scroll view is explicitly
						// placed below the title bar.
						layoutParams.addRule(RelativeLayout.BELOW,
								UtilLegacy.getViewIdentifier(mContext, "tp_alert_title_bar"));

						mMainScrollView.setLayoutParams(layoutParams);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
			// A button's text and listener are set only when its text was given; otherwise the
			// button keeps what the layout defines.
			if (this.mPositiveBtnMsg != null) {
				mPositiveBtn.setText(this.mPositiveBtnMsg);
				mPositiveBtn.setOnClickListener(this.mPositiveButtonListener != null ? this.mPositiveButtonListener : mDefaultListener);
			}
			if (this.mNegativeBtnMsg != null) {
				mNegativeBtn.setText(this.mNegativeBtnMsg);
				mNegativeBtn.setOnClickListener(this.mNegativeButtonListener!= null?this.mNegativeButtonListener:mDefaultListener);
			}
		}

	}

	/**
	 * Requires an earlier show to have created mDialog.
	 */
	public void dismiss() {
		mDialog.dismiss();
	}

	/**
	 * A null or blank message falls back to the stored customer-service text. It appears only
	 * after setStickMsgEnable(true).
	 */
	public void setStickMsg(String msg) {
		if(msg!=null && !msg.trim().equals("")){
			this.mStickMsg = msg;
		}else{
			this.mStickMsg = TPSharedPreferencesManager.getInstance(mContext).getCommonMsgs().getString(TPSharedPreferencesManager.TP_MSG_COSTOM_SERVICE, "");
		}
	}

	public void setStickMsgEnable(boolean isEnabled) {
		this.mStickMsgEnabled = isEnabled;
	}

	/**
	 * Rebuilds a visible dialog so show recomputes the orientation-dependent height; does nothing
	 * when no dialog is showing.
	 */
	public void onConfigurationChanged() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			this.show();
		}
	}

}
