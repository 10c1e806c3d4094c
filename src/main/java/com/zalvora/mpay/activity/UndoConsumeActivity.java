/*
 * Collects the amount and the six-character serial for a void, filled in from the "money" and
 * "liu" extras, and starts flow 3 through BaseActivity's startFlow. When onResult reports success
 * for trade 3, it opens SuccessActivity with the void details. A failure only shows a toast.
 */
package com.zalvora.mpay.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvora.mpay.base.BaseActivity;
import com.ndlanmpay.tencrwin.R;

import java.util.HashMap;
import java.util.Map;

public class UndoConsumeActivity extends BaseActivity {
    private EditText amountEdit, serialEdit;
    private TextView backView, titleView;
    private Button voidButton;

    protected void initViews() {
        this.titleView = ((TextView) findViewById(R.id.text));
        this.voidButton = ((Button) findViewById(R.id.buttonVoidSaleAmount));
        this.amountEdit = ((EditText) findViewById(R.id.editTextAmount));
        this.serialEdit = ((EditText) findViewById(R.id.editTextSerial));
        this.backView = ((TextView) findViewById(R.id.back));
        this.voidButton.setOnClickListener(this);
        this.backView.setOnClickListener(this);
    }

    @Override
    public void onRequestResult(Map resultMap, int requestCode) {

    }

    /**
     * Example: money "12.5" gives AMOUNT "1250.0", which SuccessActivity divides back to 12.5. A
     * success for any trade type other than 3 does nothing.
     */
    @Override
    public void onResult(boolean isSuccess, Map params, int tradeType) {
        if (isSuccess) {
            if (tradeType == 3) {
                Bundle bundle = new Bundle();
                // Passes "money" and "liu" on, and the amount in fen as "AMOUNT", which
                // SuccessActivity reads; "money" is in yuan.
                bundle.putString("money", params.get("money").toString());
                bundle.putString("liu", params.get("liu").toString());
                bundle.putString("AMOUNT", String.valueOf(Float.parseFloat(params.get("money").toString()) * 100));
                bundle.putInt("TRADE", 3);
                openActivity(SuccessActivity.class, bundle);
            }
        } else {
            showToast("撤销失败");
        }
    }

    @Override
    public void onClick(View v) {
        // super.onClick runs first for every click, before the ids handled here.
        super.onClick(v);
        switch (v.getId()) {

            case R.id.buttonVoidSaleAmount:
                // Checks run in order: an empty amount first, then a serial whose length is not
                // exactly 6. Only when both pass is the flow started.
                if (amountEdit.getText().toString().length() <= 0){
                    showToast("金额小于0,没有消费");
                }else if(serialEdit.getText().toString().length() != 6){
                        showToast("交易流水号错误,没有消费");
                }else{
                    Map map = new HashMap();
                    map.put("money", amountEdit.getText().toString().trim());
                    map.put("liu", serialEdit.getText().toString().trim());
                    startFlow(3, map);
                }

                break;
            case R.id.back:
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voidsale);
        initViews();
        titleView.setText(R.string.unDoConsume);
        Bundle extras = getIntent().getExtras();
        // Without extras the fields stay empty and a toast warns, but the screen stays open.
        if (extras != null){
            amountEdit.setText(extras.getString("money"));
            serialEdit.setText(extras.getString("liu"));
        }else{
            showToast("无法撤销");
        }
    }

    /**
     * A delete key that reaches the activity is consumed and never goes to super. Back finishes
     * the screen and still passes the key on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_DEL == keyCode) {
            return true;
        }
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
