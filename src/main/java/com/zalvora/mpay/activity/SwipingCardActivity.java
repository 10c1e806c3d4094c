/*
 * Shows the card-swipe prompt. onCreate reads the trade code and amount from the extras, and plays
 * an animated GIF from the app assets in a WebView. It then starts a 60-second SwipeCountdownTimer
 * and writes the prompt text for the trade code. The public static activeInstance holds the live
 * screen from the end of onCreate until onDestroy, and onDestroy also cancels the timer.
 */
package com.zalvora.mpay.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvora.mpay.base.BaseActivity;
import com.ndlanmpay.tencrwin.R;

import java.util.Map;

public class SwipingCardActivity extends BaseActivity {


    private WebView gifView = null;
    TextView secondsView;

    protected DisplayMetrics displayMetrics;

    TextView calculateView;

    SwipeCountdownTimer countdownTimer;

    public static SwipingCardActivity activeInstance = null;


    /**
     * amountValue holds purchases (trades 1 and 2) in yuan and moneyValue holds voids (trade 3);
     * the one not used stays null.
     */
    private Float amountValue, moneyValue;

    private int tradeType;

    int screenHeight;

    protected void initViews() {
        this.calculateView = ((TextView) findViewById(R.id.tv_calculate));
        this.secondsView = ((TextView) findViewById(R.id.tv_miao));
        this.gifView = (WebView) findViewById(R.id.webViewGif);
    }

    @Override
    public void onRequestResult(Map resultMap, int requestCode) {

    }

    /**
     * Uses a software layer on API 11 and later, and a transparent background. On API 19 and later
     * the page uses a wide viewport and overview mode to fit the view; older releases instead turn
     * zoom off and use single-column layout.
     */
    @SuppressLint("NewApi")
    private void initGifView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            gifView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        gifView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = gifView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
        } else {
            //禁用缩放
            webSettings.setSupportZoom(false);
            //排版方式
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        }
        gifView.loadUrl("file:///android_asset/shuakaa.gif");
    }

    /**
     * No ids are handled here, so every click goes to BaseActivity's onClick.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                super.onClick(v);
                return;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pos_activity);
        initViews();
        initGifView();
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            tradeType = extras.getInt("TRADE");// 消费的类型

            // The key here is lowercase "amount", in fen, unlike the "AMOUNT" key read by
            // SuccessActivity. A void (3) instead reads "money", in yuan, and shows it undivided.
            String amount = extras.getString("amount");// 得到的消费金额，单位为分
            switch (tradeType) {
                case 1:
                    // For example, amount "1999" becomes 19.99 yuan; a missing "amount" extra
                    // makes parseFloat throw.
                    this.amountValue = (Float.parseFloat(amount) / 100.0F);
                    break;
                case 2:
                    this.amountValue = (Float.parseFloat(amount) / 100.0F);
                    break;
                case 3:
                    this.moneyValue = Float.parseFloat(extras
                            .getString("money"));
                    break;
            }
        }
        // A 60,000 ms total with a 1,000 ms interval gives one tick per second for one minute. The
        // timer starts before the prompt text is set.
        this.countdownTimer = new SwipeCountdownTimer(this, 60000L, 1000L);
        this.countdownTimer.start();
        displayMetrics = new DisplayMetrics();
        screenHeight = displayMetrics.heightPixels;
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Trades 1 and 2 prompt for a purchase with amountValue, 3 for a void with moneyValue, and
        // 4 for a balance query with no amount. Any other code, including 0 when extras are
        // missing, keeps the layout's text.
        switch (tradeType) {

            case 1:
                this.calculateView.setText("T1消费" + this.amountValue + "元,请刷卡支付");
                break;
            case 2:
                this.calculateView.setText("T0消费" + this.amountValue + "元,请刷卡支付");
                break;
            case 3:
                this.calculateView.setText("撤销" + this.moneyValue + "元,请刷卡支付");
                break;

            case 4:
                this.calculateView.setText("查询余额,请刷卡");
                break;
        }
        activeInstance = this;
    }

    /**
     * Cancelling stops the ticks once the screen is gone. activeInstance is cleared only if it
     * still points at this instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.countdownTimer.cancel();
        if (activeInstance == this)
            activeInstance = null;
    }

    /**
     * Back returns false without calling super, so the default back handling does not start from
     * here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
