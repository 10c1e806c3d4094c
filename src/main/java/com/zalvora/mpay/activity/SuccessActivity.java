/*
 * Shows the outcome of a finished trade. onCreate reads the trade code and the amount in fen from
 * the intent extras and converts the amount to yuan. It then registers a print broadcast receiver,
 * creates a SuccessHandler, and builds the result text, a receipt popup and a signature popup. The
 * signature text starts SiginBilActivity for request 10, and a reply with code 20 puts the static
 * shotBitmap into the receipt popup and sends message 1 to the handler. jieping saves the receipt
 * scroll view as a PNG image.
 */
package com.zalvora.mpay.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvora.mpay.base.BaseActivity;
import com.zalvora.mpay.common.StoragePaths;
import com.zalvora.mpay.util.FtpUploader;
import com.zalvora.mpay.util.MyView;
import com.ndlanmpay.tencrwin.R;
import com.printer.sdk.helper.printHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SuccessActivity extends BaseActivity {
    private TextView resultView;
    /**
     * Trade code from the "TRADE" extra: 1 and 2 label the result as a purchase and 3 as a void.
     * It stays 0 when the intent has no extras.
     */
    int tradeType;
    /**
     * Amount in yuan, derived from the "AMOUNT" extra in fen divided by 100. It stays null until
     * onCreate finds extras.
     */
    Float amount = null;
    printHelper helper;
    private TextView resignView;
    private TextView signInButtonView;
    ImageView signImageView;
    Handler handler;
    int measuredHeight, measuredWidth;
    ScrollView scrollView;
    private LayoutInflater inflater;
    View popupContentView;
    PopupWindow popupWindow;
    private View signPopupContentView;
    private PopupWindow signPopupWindow;
    ImageView mySignView;
    private MaskFilter blurFilter;
    TextView nameView, numView, deviceView, operatorView,
            cardView, typeView, piView, ticketView, timeView, authCodeView,
            priceView;
    /**
     * Handed to the signature view in initSignPopup.
     */
    List bitmapList = new ArrayList();
    MyView signView;
    ProgressDialog progressDialog;
    private TextView titleView;
    /**
     * Black anti-aliased stroke paint with round joins and caps and a width of 10. onCreate builds
     * it before initSignPopup passes it to the signature view; building it after that call would
     * pass null.
     */
    private Paint paint;
    TextView startPopupView;
    private MaskFilter embossFilter;
    /**
     * Set in onCreate and cleared in onDestroy, so it points at the live screen only.
     */
    public static SuccessActivity activeInstance = null;
    Button uploadButton;
    /**
     * Static bitmap shown in the receipt popup when request 10 returns result code 20; no code in
     * this class assigns it.
     */
    public static Bitmap shotBitmap;
    private TextView signButtonText;
    private PrintReceiver printReceiver;
    /**
     * Posts PopupShowRunnable to a new Handler on the calling thread's looper, so the popup work
     * runs after the current message finishes rather than inside this call.
     */
    public void showReceiptPopup() {
        new Handler().post(new PopupShowRunnable(this));
    }

    @Override
    public void onRequestResult(Map resultMap, int requestCode) {
    }

    public SuccessActivity()
    {
        onRestoreInstanceState(null);
    }

    /**
     * Must run after onCreate has set tradeType and amount, because the result text is built from
     * them once, here. Example: trade 1 with AMOUNT "1250" gives the purchase label, then 12.5,
     * then the yuan sign.
     */
    protected void initResultViews() {
        signButtonText = (TextView) findViewById(R.id.signin_tv_success);
        startPopupView = (TextView) findViewById(R.id.start_pupup);
        uploadButton = (Button) findViewById(R.id.btn_succes_shangchuan);
        resultView = (TextView) this.findViewById(R.id.tv_result);
        // Only the signature text is wired to this activity here; onClick tells its clicks apart
        // by view id.
        signButtonText.setOnClickListener(this);
        // 根据交易类型显示结果文字
        String str = null;
        switch (tradeType) {
            case 1:
            case 2:
                str = "消费";
                break;
            case 3:
                str = "撤销";
                break;

        }
        resultView.setText(new StringBuilder(String.valueOf(str)).append(
                this.amount).append("元").toString());
        this.titleView = ((TextView) this.findViewById(R.id.title_tv_success));
        // Only a void (3) changes the title; every other code keeps the layout's title text.
        switch (tradeType) {

            case 3:
                this.titleView.setText("撤销消费");
                break;
        }
    }

    @SuppressLint("InlinedApi")
    public void initReceiptPopup() {
        this.inflater = LayoutInflater.from(this);
        this.popupContentView = this.inflater.inflate(R.layout.abcd_activity,
                null);
        this.scrollView = ((ScrollView) this.popupContentView
                .findViewById(R.id.scrollview));
        this.nameView = ((TextView) this.popupContentView
                .findViewById(R.id.name_tv_pupup));
        this.numView = ((TextView) this.popupContentView
                .findViewById(R.id.num_tv_pupup));
        this.deviceView = ((TextView) this.popupContentView
                .findViewById(R.id.device_tv_pupup));
        this.operatorView = ((TextView) this.popupContentView
                .findViewById(R.id.op_tv_pupup));
        this.cardView = ((TextView) this.popupContentView
                .findViewById(R.id.car_tv_pupup));
        this.typeView = ((TextView) this.popupContentView
                .findViewById(R.id.type_tv_pupup));
        this.piView = ((TextView) this.popupContentView
                .findViewById(R.id.pi_tv_pupup));
        this.ticketView = ((TextView) this.popupContentView
                .findViewById(R.id.piao_tv_pupup));
        this.timeView = ((TextView) this.popupContentView
                .findViewById(R.id.time_tv_pupup));
        this.authCodeView = ((TextView) this.popupContentView
                .findViewById(R.id.can_tv_pupup));
        this.priceView = ((TextView) this.popupContentView
                .findViewById(R.id.price_tv_pupup));
        this.signImageView = ((ImageView) this.popupContentView
                .findViewById(R.id.signin_im_pupup));
        // Half the screen height, for example 640 on a display 1280 pixels tall; the width wraps
        // the content.
        int popupHeight = (int) (displayMetrics.heightPixels * 0.5D);
        this.popupWindow = new PopupWindow(this.popupContentView,
                ViewGroup.LayoutParams.WRAP_CONTENT, popupHeight, false);
        // Focus and outside touch are both off, so taps outside the popup go to the activity
        // beneath and do not dismiss it.
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        this.popupWindow.setOutsideTouchable(false);
        this.popupWindow.setFocusable(false);
    }

    /**
     * Sends message 0 to the SuccessHandler. handler is set only in onCreate, so this must not be
     * called before then.
     */
    public void sendRefreshMessage() {
        Message message = new Message();
        message.what = 0;
        this.handler.sendMessage(message);
    }

    /**
     * Filled from the default display in onCreate before either popup is built.
     */
    protected DisplayMetrics displayMetrics;
    @SuppressLint("InlinedApi")
    public void initSignPopup() {
        this.inflater = LayoutInflater.from(this);
        this.signPopupContentView = this.inflater.inflate(
                R.layout.popupwind_sign_in, null);

        // The emboss light comes from direction (1, 1, 1) with ambient 0.4, specular 6 and blur
        // radius 3.5. The blur filter uses radius 8 in normal style.
        this.embossFilter = new EmbossMaskFilter(new float[] { 1.0F, 1.0F,
                1.0F }, 0.4F, 6.0F, 3.5F);
        this.blurFilter = new BlurMaskFilter(8.0F, BlurMaskFilter.Blur.NORMAL);
        this.mySignView = ((ImageView) this.signPopupContentView
                .findViewById(R.id.mysign_in));
        this.signInButtonView = ((TextView) this.signPopupContentView
                .findViewById(R.id.sure_sign_in));
        this.resignView = ((TextView) this.signPopupContentView
                .findViewById(R.id.sure_chongqian));
        // The re-sign and confirm buttons in the popup both send their clicks to this activity's
        // onClick.
        this.resignView.setOnClickListener(this);
        this.signInButtonView.setOnClickListener(this);
        this.signView = ((MyView) this.signPopupContentView
                .findViewById(R.id.myView1));
        this.signView.getViewTreeObserver().addOnGlobalLayoutListener(
                new MeasureLayoutListener(this));
        this.signView.setPaint(this.paint);
        this.signView.setBitmapList(this.bitmapList);
        this.signPopupWindow = new PopupWindow(this.signPopupContentView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        this.signPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        this.signPopupWindow.setOutsideTouchable(true);
        this.signPopupWindow.setFocusable(false);
    }

    /**
     * Saves the receipt scroll view as a timestamped PNG, for example 2024-01-05_13-40-02.png,
     * under StoragePaths.mposPath. It then adds the image to the gallery and asks the media
     * scanner to index the new file.
     */
    public void jieping(View view) {
        // Locale.US keeps the digits in the file name ASCII whatever the device locale is.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd_HH-mm-ss", Locale.US);
        String fileName = new StringBuilder(String.valueOf(dateFormat
                .format(new Date()))).append(".png").toString();
        // Without a mounted card there is nowhere to save, so the method returns early.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            showToast("没有内存卡,小票无法保存");
            return;
        }
        // A mounted card can still be read-only, so write access is checked separately.
        if (!Environment.getExternalStorageDirectory().canWrite()) {
            showToast("内存卡不可用");
            return;
        }
        File folder = new File(StoragePaths.mposPath);
        // mkdirs also creates missing parent folders. Its boolean result is not read, so a failure
        // shows up only when the stream is opened below.
        if (!folder.exists())
            folder.mkdirs();
        File file = new File(StoragePaths.mposPath, fileName);
        Bitmap bitmap = FtpUploader.getViewBitmap(this.scrollView);
        // A null bitmap means nothing was rendered, so the method stops before writing any file.
        if (bitmap == null) {
            showToast("无法保存小票");
            return;
        }
        // try-with-resources closes the stream even if compress throws. flush then sync pushes the
        // bytes to storage before the gallery and the scanner are told. PNG is lossless, so the
        // quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.getFD().sync();
        } catch (Exception e) {
            // A write error only raises a toast; the method still goes on to the gallery insert
            // and the scan broadcast.
            showToast(" " + e);
        }
        try {
            // Adds the bitmap to MediaStore, with the folder path as the image title. Any
            // exception is dropped, so the scan broadcast below is still sent.
            MediaStore.Images.Media.insertImage(getContentResolver(),
                    bitmap, StoragePaths.mposPath, null);

        } catch (Exception e) {
            // ignored
        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(file)));
    }

    /**
     * Only request 10 with result code 20 counts as a finished signature. Then the static
     * shotBitmap goes into the receipt image, message 1 goes to the handler, and the button shows
     * the re-sign label. Any other result leaves everything as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 10) && (resultCode == 20)) {
            this.signImageView.setImageBitmap(shotBitmap);
            Message message = new Message();
            message.what = 1;
            this.handler.sendMessage(message);
            signButtonText.setText("重签");
        }
    }

    /**
     * The signature text doubles as state. With the "please sign" label, it opens SiginBilActivity
     * for request 10 and switches to the re-sign label at once, before any result comes back. With
     * the re-sign label, it only opens that screen again.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signin_tv_success:
                if(signButtonText.getText().toString().equals("请签名")){
                    startActivityForResult(new Intent(this,
                            SiginBilActivity.class), 10);
                    signButtonText.setText("重签");
                }else if(signButtonText.getText().toString().equals("重签")){
                    startActivityForResult(new Intent(this,
                            SiginBilActivity.class), 10);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Order matters: displayMetrics and paint are prepared before the popups read them, tradeType
     * and amount before initResultViews, and handler before any message can be sent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.success_activity);
        this.helper = new printHelper(this);
        this.displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
        this.paint.setColor(Color.BLACK);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeWidth(10.0F);
        activeInstance = this;
        // Every trade code takes the same path: AMOUNT in fen divided by 100, so "2000" gives
        // 20.0. A missing or non-numeric AMOUNT makes parseFloat throw.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.tradeType = extras.getInt("TRADE");
            switch (tradeType) {
                case 1:
                    this.amount = Float.parseFloat(extras
                            .getString("AMOUNT")) / 100.0F;


                    break;
                case 2:
                    this.amount = Float.parseFloat(extras
                            .getString("AMOUNT")) / 100.0F;
                    break;
                default:
                    this.amount = Float.parseFloat(extras
                            .getString("AMOUNT")) / 100.0F;

                    break;

            }
        }
        // Listens for print requests sent as this action; unregistered in onDestroy.
        registerReceiver(printReceiver = new PrintReceiver(this),
                new IntentFilter("com.yogia.aplpay.print"));
        // Created before the views and popups, so sendRefreshMessage and onActivityResult find a
        // handler once onCreate has finished.
        this.handler = new SuccessHandler(this);
        initResultViews();
        uploadButton.setOnClickListener(new UploadClickListener(this));
        initReceiptPopup();
        initSignPopup();
    }

    /**
     * Unregisters the receiver from onCreate. activeInstance is cleared only if it still points
     * here, so a newer instance's reference survives.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(printReceiver);
        if (activeInstance == this)
            activeInstance = null;
        super.onDestroy();
    }

    /**
     * The back key returns false without reaching super.onKeyDown, so the default back handling
     * does not start from here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {

            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
