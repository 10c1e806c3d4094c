/*
 * Firmware update screen under a custom title bar. The first two buttons both start flow 6 with no
 * parameters. Each result, successful or not, goes to BaseActivity's checkFirmwareVersion with
 * false as its last argument. Back, from the title text or the hardware key, opens CommonActivity
 * and finishes this screen.
 */
package com.zalvora.mpay.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalvora.mpay.base.BaseActivity;
import com.ndlanmpay.tencrwin.R;

import java.util.Map;

public class UpdatePosActivity extends BaseActivity {
    private Button firstButton, secondButton,thirdButton;
    private TextView backView, titleView;

    protected void initViews() {
        this.backView = ((TextView) findViewById(R.id.back));
        this.titleView = ((TextView) findViewById(R.id.text));
        this.firstButton = ((Button) findViewById(R.id.button1));
        this.secondButton = ((Button) findViewById(R.id.button2));
        this.thirdButton = ((Button) findViewById(R.id.button3));
        this.backView.setOnClickListener(this);
        this.firstButton.setOnClickListener(this);
        this.secondButton.setOnClickListener(this);
        this.thirdButton.setOnClickListener(this);
    }

    @Override
    public void onRequestResult(Map resultMap, int requestCode) {
    }

    @Override
    public void onResult(boolean isSuccess, Map params, int tradeType) {
        checkFirmwareVersion(isSuccess, params, false);
    }

    @Override
    public void onClick(View v) {
        // super.onClick handles each click first; then only button1, button2 and back are matched
        // here.
        super.onClick(v);
        switch (v.getId()) {

            case R.id.button1:
                startFlow(6, null);
                break;
            case R.id.button2:
                startFlow(6, null);
                break;

            case R.id.back:
                openActivity(CommonActivity.class);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView, and setFeatureInt must come
        // after.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_update_pos);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_title);
        initViews();
        this.titleView.setText(R.string.firmware);
    }

    /**
     * A delete key that reaches the activity is consumed. Back opens CommonActivity and finishes,
     * and then the key still goes to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_DEL == keyCode) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            openActivity(CommonActivity.class);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
