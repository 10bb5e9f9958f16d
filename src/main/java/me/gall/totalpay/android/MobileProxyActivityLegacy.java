/*
 * Drives a four-step payment screen inside a host Activity that forwards its lifecycle and key
 * events here. Step 1 shows the order and fetches a random code from the billing server in the
 * background. Step 2 shows a QR code for downloading a helper app, step 3 shows a QR code that
 * carries the order and the random code, and step 4 offers a retry after a failed check. Clicks
 * move between steps through mCurrentStep, and validating asks the server for the order state
 * keyed by the random code. Worker threads reach the UI only by posting messages to a main-looper
 * Handler, and mHasCallbackToListener keeps onDestroy from reporting a cancel after another
 * callback was sent.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.ui.TPAlertDialog;
import me.gall.totalpay.android.ui.TPProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not an Activity itself: it inflates its layout into the wrapped Activity and acts as click
 * listener for all four buttons and as callback for its own Handler.
 */
public class MobileProxyActivityLegacy implements View.OnClickListener, Handler.Callback {

  /**
   * Message codes handled by handleMessage; background tasks post these instead of touching
   * dialogs or views directly.
   */
  private static final int HANDLE_SHOW_PROCESS = 1;

  private static final int HANDLE_DISMISS_PROCESS = 2;

  private static final int HANDLE_PERFORM_STEP_1 = 3;

  private static final int HANDLE_PERFORM_STEP_2 = 4;

  private static final int HANDLE_PERFORM_STEP_3 = 5;

  private static final int HANDLE_PERFORM_STEP_4 = 6;

  private static final int HANDLE_SHOW_TOAST = 7;

  private TextView mIntroMsgLabel;

  private TextView mIntroProductLabel;

  private TextView mIntroMsg;

  private TextView mIntroProduct;

  private TextView mIntroPrice;

  private TextView mIntroPriceLabel;

  private ViewGroup mOneBtnGroup;

  private ViewGroup mTwoBtnsGroup;

  private ViewGroup mMsgGroup;

  private ViewGroup mPicGroup;

  private Button mOneButton;

  private Button mLeftButton;

  private Button mRightButton;

  private Button mCloseButton;

  private ImageView mBarCodeImageView;

  private TextView mBarCodeMsg;

  private ImageView mStepImageView;

  /**
   * Host whose window, intent extras and finish() this class uses; onCreate, onResume, onKeyUp and
   * onDestroy must be called by it.
   */
  private Activity mActivity;

  private TPProgressDialog progressDialog;

  /**
   * Bound to the main looper in onCreate; it stays null before that, so the post helpers silently
   * do nothing if called earlier.
   */
  private Handler mHandler;

  private String mMessage;

  private String mProductName;

  /**
   * Read from the "PRICE" extra and defaulting to 0 when absent; it is shown through
   * convertPriceIntoString and also sent in the step 3 QR payload.
   */
  private int mPrice;

  /**
   * Set whenever onCancel, onFail or onComplete has been sent to the listener, so onDestroy does
   * not add a second onCancel.
   */
  private boolean mHasCallbackToListener = false;

  /**
   * Step currently shown (1 to 4); onClick uses it to decide what a button means, and onResume
   * replays it after the network settings screen.
   */
  private int mCurrentStep = 1;

  /**
   * Response body of the random-code request, stored unparsed; it stays null until that request
   * succeeds and is then used in the step 3 QR payload and the validation URL.
   */
  private String mRandomCode;

  /**
   * Set only when the user leaves for the network settings screen, so that the next onResume
   * rechecks connectivity.
   */
  private boolean isCheckingNetwork = false;

  public MobileProxyActivityLegacy(Activity activity) {
    this.mActivity = activity;
  }

  protected void onCreate(Bundle savedInstanceState) {
    // Requesting the no-title feature has to happen before setContentView, which initViews calls.
    mActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    Intent intent = mActivity.getIntent();
    this.mPrice = intent.getIntExtra("PRICE", 0);
    this.mProductName = intent.getStringExtra("PRODUCT");
    this.mMessage = intent.getStringExtra("TEXT");
    // Created before performStep(1), because the random-code task started there posts toasts
    // through this handler when it fails.
    mHandler = new Handler(Looper.getMainLooper(), this);
    mRandomCode = null;
    mHasCallbackToListener = false;
    initViews();
    // Views must already be bound by initViews, since step 1 writes into them right after starting
    // the background request.
    performStep(1);
    mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    Display d = mActivity.getWindowManager().getDefaultDisplay();
    WindowManager.LayoutParams p = mActivity.getWindow().getAttributes();
    // The window is resized to a centred panel with no dimming, e.g. on a 720x1280 display it
    // becomes 648 wide and 960 high.
    p.height = (int) (d.getHeight() * 0.75);
    p.width = (int) (d.getWidth() * 0.9);
    p.alpha = 1.0f;
    p.dimAmount = 0.0f;
    mActivity.getWindow().setAttributes(p);
    mActivity.getWindow().setBackgroundDrawable(null);
  }

  /**
   * Looks up the layout and every view by resource name rather than by generated id; if a name is
   * not found, the exception is only printed and the view fields stay null.
   */
  private void initViews() {
    try {
      ViewGroup main =
          (ViewGroup) UtilLegacy.inflateView(mActivity, "tp_layout_mobileproxy_intro");
      mActivity.setContentView(main);

      mIntroMsgLabel =
          (TextView) UtilLegacy.findViewByName(mActivity, main, "tp_intro_msg_label");
      mIntroMsg = (TextView) UtilLegacy.findViewByName(mActivity, main, "tp_intro_msg");
      mIntroProductLabel =
          (TextView) UtilLegacy.findViewByName(mActivity, main, "tp_intro_product_label");
      mIntroProduct = (TextView) UtilLegacy.findViewByName(mActivity, main, "tp_intro_product");
      mIntroPriceLabel =
          (TextView) UtilLegacy.findViewByName(mActivity, main, "tp_intro_price_label");
      mIntroPrice = (TextView) UtilLegacy.findViewByName(mActivity, main, "tp_intro_price");

      mOneBtnGroup =
          (ViewGroup) UtilLegacy.findViewByName(mActivity, main, "tp_mobilepay_btn1_layout");
      mTwoBtnsGroup =
          (ViewGroup) UtilLegacy.findViewByName(mActivity, main, "tp_mobilepay_btn2_layout");
      mMsgGroup =
          (ViewGroup) UtilLegacy.findViewByName(mActivity, main, "tp_proxypay_msg_layout");
      mPicGroup =
          (ViewGroup) UtilLegacy.findViewByName(mActivity, main, "tp_proxypay_pic_layout");

      mOneButton = (Button) UtilLegacy.findViewByName(mActivity, main, "tp_mobilepay_btn_1");
      mLeftButton = (Button) UtilLegacy.findViewByName(mActivity, main, "tp_mobilepay_btn_2_1");
      mRightButton = (Button) UtilLegacy.findViewByName(mActivity, main, "tp_mobilepay_btn_2_2");
      mCloseButton =
          (Button) UtilLegacy.findViewByName(mActivity, main, "tp_mobileproxy_close_btn");

      mOneButton.setOnClickListener(this);
      mLeftButton.setOnClickListener(this);
      mRightButton.setOnClickListener(this);
      mCloseButton.setOnClickListener(this);

      mBarCodeImageView =
          (ImageView) UtilLegacy.findViewByName(mActivity, main, "tp_proxypay_code_img");
      mBarCodeMsg =
          (TextView) UtilLegacy.findViewByName(mActivity, main, "tp_proxypay_code_intro");
      mStepImageView =
          (ImageView) UtilLegacy.findViewByName(mActivity, main, "tp_proxypay_intro_img");

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
  }

  /**
   * Records the step first and then toggles which groups and buttons are visible and what they
   * say, so the same layout serves all four screens.
   */
  private void performStep(int step) {

    mCurrentStep = step;

    switch (step) {
      case 1:
        try {
          // The request runs asynchronously, so the intro text below is filled in without waiting
          // for the code.
          requestForRandomCode();

          mMsgGroup.setVisibility(View.VISIBLE);
          mOneBtnGroup.setVisibility(View.VISIBLE);
          mPicGroup.setVisibility(View.GONE);
          mTwoBtnsGroup.setVisibility(View.GONE);

          mStepImageView.setImageResource(UtilLegacy.getDrawableIdentifier(mActivity,
              "tp_mobileproxy_jindutiao_1"));

          // The description and product rows are filled only when those extras were given;
          // otherwise the layout's own text stays.
          if (mMessage != null) {
            mIntroMsgLabel.setText(mActivity.getString(UtilLegacy.getStringIdentifier(mActivity,
                "tp_label_description")));
            mIntroMsg.setText(mMessage);
          }

          if (mProductName != null) {
            mIntroProductLabel.setText(mActivity.getString(UtilLegacy.getStringIdentifier(mActivity,
                "tp_label_product")));
            mIntroProduct.setText(mProductName);
          }

          mIntroPriceLabel.setText(mActivity.getString(UtilLegacy.getStringIdentifier(mActivity,
              "tp_label_price")));

          mIntroPrice.setText(UtilLegacy.convertPriceIntoString(mPrice)
              + mActivity.getString(UtilLegacy.getStringIdentifier(mActivity, "tp_label_price_unit")));

          mOneButton.setText(mActivity.getString(UtilLegacy.getStringIdentifier(mActivity,
              "tp_proxypay_btn_useit")));

        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }

        break;
      case 2:
        try {
          mMsgGroup.setVisibility(View.GONE);
          mOneBtnGroup.setVisibility(View.VISIBLE);
          mPicGroup.setVisibility(View.VISIBLE);
          mTwoBtnsGroup.setVisibility(View.GONE);

          mStepImageView.setImageResource(UtilLegacy.getDrawableIdentifier(mActivity,
              "tp_mobileproxy_jindutiao_2"));

          try {
            // The download link ends in "-test.apk" instead of ".apk" when the manager reports
            // test mode.
            mBarCodeImageView.setImageBitmap(create2DCode("http://portal.example/minisite/pay/totalpay-android-mobile-proxy"
                + (TotalPayManagerLegacy.isTestMode(mActivity) ? "-test.apk" : ".apk")));
          } catch (WriterException e) {
            e.printStackTrace();
          }

          mBarCodeMsg.setText(mActivity.getString(UtilLegacy.getStringIdentifier(mActivity,
              "tp_proxypay_msg_download_app")));

          mOneButton.setText(mActivity.getString(UtilLegacy.getStringIdentifier(mActivity,
              "tp_proxypay_btn_already_installed")));

        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        break;
      case 3:

        try {
          mMsgGroup.setVisibility(View.GONE);
          mOneBtnGroup.setVisibility(View.GONE);
          mPicGroup.setVisibility(View.VISIBLE);
          mTwoBtnsGroup.setVisibility(View.VISIBLE);

          mStepImageView.setImageResource(UtilLegacy.getDrawableIdentifier(mActivity,
              "tp_mobileproxy_jindutiao_3"));

          // The QR image is shown again explicitly because step 4 hides it and the user can come
          // back here from step 4.
          mBarCodeImageView.setVisibility(View.VISIBLE);

          mBarCodeMsg.setText(mActivity.getString(UtilLegacy.getStringIdentifier(mActivity,
              "tp_proxypay_msg_get_shortcode")));

          mLeftButton.setText(mActivity.getString(UtilLegacy.getStringIdentifier(mActivity,
              "tp_proxypay_btn_back")));
          mRightButton.setText(mActivity.getString(UtilLegacy.getStringIdentifier(mActivity,
              "tp_proxypay_btn_validate")));

          // If the background request has not stored a code yet, this waits in place rather than
          // proceeding with a null code.
          if (this.mRandomCode == null) {
            if (!UtilLegacy.isConnectedOrConnecting(mActivity)) {
              showToast("not connected");
              showConnectionDialog();
            } else {

              showRunningProcess("正在连接服务器，请稍候。。。");

              // The count drops by 1000 after each one-second sleep, so the loop checks at most 10
              // times (about 10 seconds) and ends early as soon as mRandomCode is set.
              int count = 10000; // wait for 10 seconds until show to user the connection error
              while (this.mRandomCode == null && count > 0) {
                count -= 1000;
                try {
                  Thread.sleep(1000);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
              }
              dismissProgressDialog();
            }
          }
          // This also covers a code that never arrived during the wait; the QR code is still built
          // below, and a null randomCode is left out of the JSON.
          if (this.mRandomCode == null) {
            showConnectionDialog();
          }

          // The step 3 payload holds price, productName, text, randomCode and cid; org.json drops
          // a key whose value is null, so missing extras just do not appear.
          JSONObject jsonObject = new JSONObject();
          try {
            jsonObject.put("price", this.mPrice);
            jsonObject.put("productName", this.mProductName);
            jsonObject.put("text", this.mMessage);
            jsonObject.put("randomCode", this.mRandomCode);
            jsonObject.put("cid", TotalPayManagerLegacy.getChannelId(mActivity));
            TPLogger.d(UtilLegacy.getLogName(MobileProxyActivityLegacy.class),
                "bar code content:" + jsonObject.toString());
          } catch (JSONException e1) {
            e1.printStackTrace();
          }

          try {
            mBarCodeImageView.setImageBitmap(create2DCode(jsonObject.toString()));
          } catch (WriterException e) {
            e.printStackTrace();
          }

        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        break;

      case 4:
        try {
          mMsgGroup.setVisibility(View.GONE);
          mOneBtnGroup.setVisibility(View.GONE);
          mPicGroup.setVisibility(View.VISIBLE);
          mTwoBtnsGroup.setVisibility(View.VISIBLE);
          mBarCodeImageView.setVisibility(View.GONE);

          mStepImageView.setImageResource(UtilLegacy.getDrawableIdentifier(mActivity,
              "tp_mobileproxy_jindutiao_4"));

          // The failure text is a string resource parsed as HTML, so it may carry markup.
          mBarCodeMsg.setText(Html.fromHtml(mActivity.getString(UtilLegacy.getStringIdentifier(
              mActivity, "tp_proxypay_msg_buy_failed"))));

          mLeftButton.setText(mActivity.getString(UtilLegacy.getStringIdentifier(mActivity,
              "tp_proxypay_btn_pay_again")));
          mRightButton.setText(mActivity.getString(UtilLegacy.getStringIdentifier(mActivity,
              "tp_proxypay_btn_invalidate_again")));

        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }
        break;
      default:
        break;
    }

  }

  /**
   * Any key-up event forwarded here opens the exit confirmation, because keyCode is not checked;
   * confirming reports onCancel and finishes the host.
   */
  public void onKeyUp(int keyCode, KeyEvent event) {

    final TPAlertDialog exitDialog = TPAlertDialog.getInstance(mActivity);

    exitDialog.setMessage("确定退出吗？");
    exitDialog.setTitle("提示");

    exitDialog.setPositiveButton("确定", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        exitDialog.dismiss();
        if (TotalPayManagerLegacy.getTotalPayListener() != null) {
          TotalPayManagerLegacy.getTotalPayListener().onCancel();
          MobileProxyActivityLegacy.this.mHasCallbackToListener = true;
        }
        MobileProxyActivityLegacy.this.mActivity.finish();
      }
    });
    exitDialog.setNegativeButton("取消", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        exitDialog.dismiss();
      }
    });
    exitDialog.setCancelable(false);
    exitDialog.show();

  }

  /**
   * A final onCancel goes out only if no other callback was already sent, so every exit path
   * reports to the listener at most once from here.
   */
  protected void onDestroy() {
    if (!mHasCallbackToListener && TotalPayManagerLegacy.getTotalPayListener() != null) {
      mHasCallbackToListener = true;
      TotalPayManagerLegacy.getTotalPayListener().onCancel();
    }
  }

  @Override
  public void onClick(View v) {

    // The close button cancels from any step; every other button is read against mCurrentStep,
    // e.g. the left button means "back to 2" in step 3 but "pay again, to 3" in step 4.
    if (v == mCloseButton) {
      Toast.makeText(mActivity, "计费取消", Toast.LENGTH_LONG).show();
      if (TotalPayManagerLegacy.getTotalPayListener() != null) {
        TotalPayManagerLegacy.getTotalPayListener().onCancel();
        mHasCallbackToListener = true;
      }
      mActivity.finish();
    } else {
      switch (mCurrentStep) {
        case 1:
          if (v == mOneButton) {
            performStep(2);
          }
          break;
        case 2:
          if (v == mOneButton) {
            performStep(3);
          }
          break;
        case 3:
          if (v == mLeftButton) {
            performStep(2);
          } else if (v == mRightButton) {
            validateBilling();
          }
          break;
        case 4:
          if (v == mLeftButton) {
            performStep(3);
          } else if (v == mRightButton) {
            validateBilling();
          }
          break;
        default:
          break;
      }
    }

  }

  /**
   * Polls the server once for the order made under mRandomCode; a completed state reports
   * onComplete and finishes, and anything else leads to step 4.
   */
  private void validateBilling() {

    if (!UtilLegacy.isConnectedOrConnecting(mActivity)) {
      showConnectionDialog();
    }

    showRunningProcess("正在验证请稍候。。。");

    // The request runs off the UI thread; the dialog, toast and step change go back through
    // mHandler.
    UtilLegacy.executeTask(new Runnable() {

      @Override
      public void run() {

        HttpURLConnection conn = null;
        try {
          // The order is looked up by the random code fetched in step 1, appended as a path
          // segment under the billing host.
          URL url =
              new URL(BillingManager.getBillingHost(mActivity) + "mobileProxy/" + mRandomCode
                  + "/order");

          TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class),
              "URL:" + url.toString());

          conn = (HttpURLConnection) url.openConnection();
          conn.setRequestMethod("GET");
          conn.setConnectTimeout(10000);
          conn.connect();

          int responseCode = conn.getResponseCode();

          TPLogger.d(UtilLegacy.getLogName(this.getClass()), "RESPONSE:" + responseCode);

          // The progress dialog is dismissed as soon as a response code arrives; the branches
          // below dismiss it again, which is harmless because handleMessage ignores a missing
          // dialog.
          dismissProgressDialog();

          if (responseCode == HttpURLConnection.HTTP_OK) {

            String res = UtilLegacy.consumeStream(conn.getInputStream());

            JSONObject jsonObject = new JSONObject(res);

            // Only cliState equal to BillingManager.BILLING_STATE_COMPLETE counts as paid; any
            // other value, a non-200 code, or an exception such as malformed JSON all lead to step
            // 4.
            int state = jsonObject.getInt("cliState");
            if (state == BillingManager.BILLING_STATE_COMPLETE) {
              dismissProgressDialog();
              showToast("购买成功");
              if (TotalPayManagerLegacy.getTotalPayListener() != null) {
                // paymentActAmt is read only when a listener exists, so a response without that
                // field fails only in that case and then falls through to step 4.
                int actAmt = jsonObject.getInt("paymentActAmt");
                TPLogger.d(UtilLegacy.getLogName(this.getClass()), "paymentActAmt:" + actAmt);
                TotalPayManagerLegacy.getTotalPayListener().onComplete(actAmt);
                MobileProxyActivityLegacy.this.mHasCallbackToListener = true;
              }
              MobileProxyActivityLegacy.this.mActivity.finish();
            } else {
              dismissProgressDialog();
              mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
            }
          } else {
            dismissProgressDialog();
            mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
          }

        } catch (Exception e) {
          dismissProgressDialog();
          mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
          TPLogger.d(UtilLegacy.getLogName(this.getClass()), "Network problem:" + e);
        } finally {
          if (conn != null) {
            conn.disconnect();
          }
        }

      }
    });

  }

  /**
   * Posts to the main thread so it can be called from worker threads; a null message later falls
   * back to a default text in handleMessage.
   */
  private void showRunningProcess(String msg) {
    if (mHandler != null) {
      Message message = new Message();
      message.obj = msg;
      message.what = HANDLE_SHOW_PROCESS;
      mHandler.sendMessage(message);
    }
  }

  private void dismissProgressDialog() {
    if (mHandler != null) {
      mHandler.sendEmptyMessage(HANDLE_DISMISS_PROCESS);
    }
  }

  private void showToast(String msg) {
    if (mHandler != null) {
      Message message = new Message();
      message.obj = msg;
      message.what = HANDLE_SHOW_TOAST;
      mHandler.sendMessage(message);
    }

  }

  private JSONObject generateBillingBarCodeJson() {
    JSONObject jsonObject = new JSONObject();

    try {
      jsonObject.put("cid", TotalPayManagerLegacy.getChannelId(mActivity));
      jsonObject.put("uid", UtilLegacy.getDeviceUniqueID(mActivity));
      jsonObject.put("paymentamt", mPrice);
      jsonObject.put("productname", UtilLegacy.getDeviceUniqueID(mActivity));
      jsonObject.put("producttype", UtilLegacy.getDeviceUniqueID(mActivity));
    } catch (JSONException e) {
      e.printStackTrace();
    }

    TPLogger.d(UtilLegacy.getLogName(this.getClass()), "generateShortCodeRequestJson:"
        + jsonObject.toString());

    return jsonObject;

  }

  /**
   * Shown without cancel-on-outside-touch, so the user has to either open network settings, which
   * arms onResume's recheck, or cancel the whole payment.
   */
  private void showConnectionDialog() {

    final TPAlertDialog connectDialog = TPAlertDialog.getInstance(mActivity);

    connectDialog.setMessage("无法连接网络，请检查您的网络设置");
    connectDialog.setTitle("无网络");
    connectDialog.setPositiveButton("设置网络", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        connectDialog.dismiss();
        isCheckingNetwork = true;
        Intent intent = new Intent();
        // Newer platforms open the wireless settings through the public action; on GINGERBREAD_MR1
        // and older the settings app's component is named directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
          intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
        } else {
          ComponentName component =
              new ComponentName("com.android.settings",
                  "com.android.settings.WirelessSettings");
          intent.setComponent(component);
          intent.setAction("android.intent.action.VIEW");
        }

        mActivity.startActivity(intent);
      }
    });

    connectDialog.setNegativeButton("取消", new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (TotalPayManagerLegacy.getTotalPayListener() != null) {
          TotalPayManagerLegacy.getTotalPayListener().onCancel();
          mHasCallbackToListener = true;
        }
        mActivity.finish();
      }
    });
    connectDialog.setCancelable(false);
    connectDialog.show();

    TPLogger.d(UtilLegacy.getLogName(this.getClass()), "SHOW_CONNECT_DIALOG");

  }

  /**
   * If offline, the connection dialog appears and no request is made; mRandomCode then stays null
   * until onResume re-runs step 1.
   */
  private void requestForRandomCode() {

    if (!UtilLegacy.isConnectedOrConnecting(mActivity)) {
      showConnectionDialog();
    } else {

      UtilLegacy.executeTask(new Thread() {
        @Override
        public void run() {
          HttpURLConnection conn = null;
          try {
            URL url =
                new URL(BillingManager.getBillingHost(mActivity) + "mobileProxy/randomCode");

            TPLogger.d(UtilLegacy.getLogName(TotalPayManagerLegacy.class),
                "URL:" + url.toString());

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            // Both connect and read timeouts are 10 s, matching the 10 s wait in step 3.
            conn.setReadTimeout(10000);
            conn.connect();

            int responseCode = conn.getResponseCode();

            TPLogger.d(UtilLegacy.getLogName(this.getClass()), "RESPONSE:" + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
              // The whole body is kept as the code, with no parsing or trimming.
              MobileProxyActivityLegacy.this.mRandomCode =
                  UtilLegacy.consumeStream(conn.getInputStream());
            } else {
              // A non-200 reply ends the payment: a toast, onFail with an empty PaymentDetail of
              // 0, and finish.
              Message message = new Message();
              message.obj = "购买失败，服务器出现异常";
              message.what = HANDLE_SHOW_TOAST;
              mHandler.sendMessage(message);

              if (TotalPayManagerLegacy.getTotalPayListener() != null) {
                PaymentDetail detail = new PaymentDetail(new JSONObject(), 0);
                TotalPayManagerLegacy.getTotalPayListener().onFail("购买失败，服务器出现异常",
                    detail);
                MobileProxyActivityLegacy.this.mHasCallbackToListener = true;
              }
              mActivity.finish();
            }

          } catch (Exception e) {
            // Network errors only show a toast and leave mRandomCode null, so step 3 later waits
            // and then shows the connection dialog.
            Message message = new Message();
            message.obj = "购买失败，网络异常";
            message.what = HANDLE_SHOW_TOAST;
            mHandler.sendMessage(message);

            TPLogger.d(UtilLegacy.getLogName(this.getClass()), "Network problem:" + e);
          } finally {
            if (conn != null) {
              conn.disconnect();
            }
          }
        }
      });
    }

  }

  /**
   * Renders the text as a 600x600 QR bitmap; it returns null only if a charset is not supported,
   * and an encoding failure is thrown to the caller.
   */
  private Bitmap create2DCode(String str) throws WriterException {
    Bitmap image = null;

    try {
      MultiFormatWriter writer = new MultiFormatWriter();
      // Re-reading the UTF-8 bytes as ISO-8859-1 turns each byte into one char, so the writer's
      // byte mode carries the UTF-8 bytes unchanged.
      str = new String(str.getBytes("UTF-8"), "iso-8859-1");
      BitMatrix matrix = writer.encode(str, BarcodeFormat.QR_CODE, 600, 600);
      int width = matrix.getWidth();
      int height = matrix.getHeight();
      // Every pixel starts at 0, so unset modules stay fully transparent and only set modules get
      // the fixed ARGB colour.
      int[] pixels = new int[width * height];
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          if (matrix.get(x, y)) {
            pixels[y * width + x] = 0xff0000ff;
          }
        }
      }
      image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      image.setPixels(pixels, 0, width, 0, 0, width, height);

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    return image;

  }

  /**
   * Acts only on the first resume after leaving for network settings; if connected, the current
   * step is rebuilt, which for step 1 fetches the random code again.
   */
  public void onResume() {
    if (isCheckingNetwork) {
      isCheckingNetwork = false;
      if (UtilLegacy.isConnectedOrConnecting(mActivity)) {
        dismissProgressDialog();
        performStep(mCurrentStep);
      } else {
        showConnectionDialog();
      }
    } else {
      TPLogger.d(UtilLegacy.getLogName(this.getClass()), "No need to check network.");
    }
  }

  /**
   * Runs on the main looper. Returning false lets the Handler's own handleMessage run too.
   */
  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case HANDLE_SHOW_PROCESS:
        // One progress dialog is created lazily and reused for later show and dismiss messages.
        if (progressDialog == null) {
          progressDialog = new TPProgressDialog(mActivity);
          progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(msg.obj == null ? "请稍候" : (String) msg.obj);
        progressDialog.show();
        break;
      case HANDLE_DISMISS_PROCESS:
        if (progressDialog != null) {
          progressDialog.dismiss();
        }
        break;
      case HANDLE_PERFORM_STEP_1:
        performStep(1);
        break;
      case HANDLE_PERFORM_STEP_2:
        performStep(2);
        break;
      case HANDLE_PERFORM_STEP_3:
        performStep(3);
        break;
      case HANDLE_PERFORM_STEP_4:
        performStep(4);
        break;
      case HANDLE_SHOW_TOAST:
        if (msg.obj != null) {
          Toast.makeText(mActivity, (String) msg.obj, Toast.LENGTH_LONG).show();
        }
        break;
      default:
        break;
    }
    return false;
  }
}
