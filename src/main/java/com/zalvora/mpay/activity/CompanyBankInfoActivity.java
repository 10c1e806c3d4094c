/*
 * Collects a merchant's settlement bank details, validates them, and posts them to the
 * registration endpoint along with registration data from earlier screens and eight photo files.
 * Three linked wheels pick province, city and district, and the confirm button copies the chosen
 * province, city name and area code into the form. Text inputs persist in shared preferences
 * between visits: restoreSaved fills the form on create, and saveInputs writes it before each
 * submit. The radio groups set accountType and isPrivate both when they change and again in
 * readInputs. onRequestResult closes the loading dialog and moves to login when the server reports
 * code 0.
 */
package com.zalvora.mpay.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvora.mpay.common.StoragePaths;
import com.zalvora.mpay.base.BaseActivity;
import com.zalvora.mpay.kankan.wheel.widget.OnWheelChangedListener;
import com.zalvora.mpay.kankan.wheel.widget.WheelView;
import com.zalvora.mpay.kankan.wheel.widget.adapters.ArrayWheelAdapter;
import com.zalvora.mpay.util.AreaDataLoader;
import com.zalvora.mpay.util.DialogFactory;
import com.ndlanmpay.tencrwin.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyBankInfoActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, OnWheelChangedListener {
    private TextView backView;

    private EditText bankNameView;// 开户行

    private EditText settleBankView;// 联行号

    private EditText areaCodeView;// 地区编码

    private EditText provinceView;// 省

    private EditText cityView;// 市

    private EditText bankBranchView;// 支行

    private EditText settleAccnoView;// 开户行账号

    private EditText accNameView;// 开户名

    private Button registerButton;

    private CheckBox agreeBox;
    private Button confirmButton; // 省市县
    private RelativeLayout regionPanel;

    private RadioGroup accountKindGroup; // 对公/对私
    private RadioGroup cardTypeGroup;// 贷记卡/借记卡号

    private RadioButton accountKindButton;// 对公对私
    private RadioButton cardTypeButton;// 信用卡，储蓄卡

    /**
     * Raw maps from AreaDataLoader: cityMap maps a province name to a city array, districtMap maps
     * a city entry to a district array, and zipCodeMap maps a district name to its code.
     */
    private Map zipCodeMap;
    private WheelView provinceWheel;
    private WheelView cityWheel;
    private WheelView districtWheel;
    private Map cityMap;
    private Map districtMap;
    private DialogFactory dialogFactory;

    private SharedPreferences prefs;

    private Dialog progressDialog;

    private TextView messageView;

    /**
     * Province names shown on provinceWheel; the wheel's current index is used directly as an
     * index into this array.
     */
    private String[] provinceNames;

    /**
     * Registration values from earlier screens, filled by readExtras from the launching intent and
     * left null when the intent has no extras.
     */
    String merType;
    String passwd;
    String personMan;
    String phoneNo;
    String linkMan;
    String linkPhone;
    String mchAddr;
    String cer;
    String certNo;
    String certExpdate;
    String sn;
    String isPrivate = "";//0对公 1对私
    String accountType = "";//1借记卡 2贷记卡

    String bankName;     //开户行
    String settleBank;   //联行号
    String areaCode;   //地区编码
    String province;   //省
    String city;   //市
    String bankBranch;    //支行名称
    String settleAccno;   //开户行账号
    String accName;  //开户名

    /**
     * Current wheel choices: selectedProvince and selectedCity follow the province and city
     * wheels, while selectedDistrict and zipCode change only when the district wheel itself moves.
     */
    protected String selectedProvince;
    protected String selectedCity;
    protected String selectedDistrict = "";
    protected String zipCode = "";

    /**
     * Hides the region panel and splits the chosen city entry: its last four characters become the
     * area code, and the entry with every digit removed becomes the city name. For example, an
     * entry "Abc1234" gives code "1234" and city "Abc". Expects selectedCity to end in its
     * four-digit code.
     */
    private void fillForm() {
        regionPanel.setVisibility(View.GONE);
        String code = selectedCity.substring(selectedCity.length() - 4,
                selectedCity.length());
        String city = selectedCity.replaceAll("\\d+", "");
        provinceView.setText(selectedProvince);
        areaCodeView.setText(code);
        cityView.setText(city);
    }
    /**
     * Loads the area tables and fills the province wheel, then cascades through updateCities so
     * the city and district wheels match the province wheel's current item. Each wheel shows seven
     * rows, and it uses the views bound by bindViews.
     */
    private void initWheels() {
        Map data = AreaDataLoader.loadAreaData(appContext);
        provinceNames = (String[])data.get("PROVINCE");
        cityMap = (Map)data.get("CITY");
        districtMap = (Map)data.get("DISTRICT");
        zipCodeMap = (Map)data.get("ZIPCODE");

        // 适配省市县
        ArrayWheelAdapter provinceAdapter = new ArrayWheelAdapter(this, provinceNames);
        provinceWheel.setViewAdapter(provinceAdapter);
        provinceWheel.setVisibleItems(7);
        cityWheel.setVisibleItems(7);
        districtWheel.setVisibleItems(7);

        // Must run after the province adapter is set, because updateCities reads provinceWheel's
        // current item to pick the city list; it also calls updateDistricts itself.
        updateCities();// 更新地市
        updateDistricts();// 更新区县
    }

    /**
     * Rebuilds the district wheel for the city at the city wheel's current index and resets it to
     * the first district. A city with no district list shows one empty row. selectedDistrict and
     * zipCode are left as they were.
     */
    private void updateDistricts() {
        int cityIndex = cityWheel.getCurrentItem();
        // Reads selectedProvince, so it must run after updateCities has set it. A province with no
        // city entry gives an empty city, as the one-entry fallback in updateCities shows.
        String[] cities = (String[]) cityMap.get(selectedProvince);
        selectedCity = cities == null || cities.length == 0 ? "" : cities[cityIndex];
        String[] districts = (String[]) districtMap.get(selectedCity);
        if (districts == null) {
            districts = new String[] { "" };
        }
        ArrayWheelAdapter districtAdapter = new ArrayWheelAdapter(
                this, districts);
        districtWheel.setViewAdapter(districtAdapter);
        districtWheel.setCurrentItem(0);
    }

    /**
     * Takes the province at the wheel's index and loads its cities, using one empty row if there
     * are none. It resets the city wheel to index 0 and then rebuilds the district wheel so all
     * three wheels stay in step.
     */
    private void updateCities() {
        int provinceIndex = provinceWheel.getCurrentItem();
        selectedProvince = provinceNames[provinceIndex];
        String[] cities = (String[]) cityMap.get(selectedProvince);
        if (cities == null) {
            cities = new String[] { "" };
        }
        ArrayWheelAdapter cityAdapter = new ArrayWheelAdapter(
                this, cities);
        cityWheel.setViewAdapter(cityAdapter);
        // Resetting to 0 before updateDistricts keeps the city index inside the new city array,
        // which may be shorter than the previous province's.
        cityWheel.setCurrentItem(0);
        updateDistricts();
    }

    /**
     * A key that was never saved yields null, which the EditText shows as empty text.
     */
    private void restoreSaved(){

        // Preference file name must match the one written in saveInputs. The keys
        // restore the last entered bank fields after the activity is reopened.
        prefs = getSharedPreferences("ComBnak", Context.MODE_PRIVATE);
        areaCodeView.setText(prefs.getString("areaCode",null));
        provinceView.setText(prefs.getString("province",null));
        cityView.setText(prefs.getString("city",null));
        bankBranchView.setText(prefs.getString("bankBranch",null));
        bankNameView.setText(prefs.getString("bankName",null));
        settleAccnoView.setText(prefs.getString("settleAccno",null));
        settleBankView.setText(prefs.getString("settleBank",null));
        accNameView.setText(prefs.getString("accName",null));
    }

    /**
     * Copies every text field and both radio selections into fields for validation and upload.
     * With no radio button checked, findViewById(-1) returns null, read as an empty label.
     */
    public void readInputs() {
        areaCode = areaCodeView.getText().toString();
        province = provinceView.getText().toString();
        city = cityView.getText().toString();
        bankName = bankNameView.getText().toString();
        bankBranch = bankBranchView.getText().toString();
        settleAccno = settleAccnoView.getText().toString();
        settleBank = settleBankView.getText().toString();
        accName = accNameView.getText().toString();

        cardTypeButton = (RadioButton)findViewById(cardTypeGroup.getCheckedRadioButtonId());
        String cardType = cardTypeButton == null ? "" : cardTypeButton.getText().toString();
       // Any other label, including the empty one for no selection, keeps whatever
       // onCheckedChanged set earlier or the initial empty string.
       if(cardType.equals("借记卡")){
            accountType = "1";
        }else if(cardType.equals("贷记卡")){
            accountType = "2";
        }

        accountKindButton = (RadioButton)findViewById(accountKindGroup.getCheckedRadioButtonId());
        String kind = accountKindButton == null ? "" : accountKindButton.getText().toString();
        if(kind.equals("对公")){
            isPrivate = "0";
        }else if(kind.equals("对私")){
            isPrivate = "1";
        }
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        if (wheel == provinceWheel) {
            updateCities();
        } else if (wheel == cityWheel) {
            updateDistricts();
        } else if (wheel == districtWheel) {
            // newValue indexes the district list of the current selectedCity. When the city has no
            // districts, the wheel shows one empty entry.
            String[] districts = (String[]) districtMap.get(selectedCity);
            selectedDistrict = districts == null ? "" : districts[newValue];
            // zipCode becomes null when zipCodeMap has no entry for the district.
            zipCode = (String) zipCodeMap.get(selectedDistrict);
        }
    }

    @Override
    public void onRequestResult(Map result, int tag) {
        JSONObject jo;
        boolean success = Boolean.parseBoolean(result.get("_SUCCESS_").toString());
        String resultStr = result.get("_RESULT_").toString();
        if (success) {
            try {
                JSONObject json = new JSONObject(resultStr);
                jo = new JSONObject(json.getString("resultMap"));
                int errCode = jo.getInt("code");
                String msg = jo.getString("msg");

                // On a JSON parse error this dismiss is skipped; the catch below dismisses it.
                progressDialog.dismiss();
                Toast.makeText(this, msg,Toast.LENGTH_LONG).show();
                switch (errCode) {
                    case 0:
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        openActivity(LoginActivity.class);
                        finish();
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                progressDialog.dismiss();
                Toast.makeText(this, "连接服务器异常",Toast.LENGTH_LONG).show();
            }
        } else {
            progressDialog.dismiss();
            Toast.makeText(this, "连接服务器异常",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the earlier screens' registration values from the launching intent; without extras
     * every field stays null and goes into the upload params as null.
     */
    public void readExtras() {
        Bundle b = getIntent().getExtras();
        if (b != null){
            merType = b.getString("merType");
            passwd =b.getString("passwd");
            personMan=b.getString("personMan");
            phoneNo=b.getString("phoneNo");
            linkMan=b.getString("linkMan");
            linkPhone=b.getString("linkPhone");
            cer=b.getString("cer");
            certNo=b.getString("certNo");
            certExpdate=b.getString("certExpdate");
            sn=b.getString("sn");
            mchAddr=b.getString("mchAddr");
        }

    }


    /**
     * Writes the fields read by readInputs under the keys restoreSaved reads, so it must follow
     * readInputs; each key is committed synchronously in its own edit.
     */
    public void saveInputs() {

        prefs=getSharedPreferences("ComBnak",Context.MODE_PRIVATE);
        prefs.edit().putString("areaCode", areaCode).commit();
        prefs.edit().putString("province", province).commit();
        prefs.edit().putString("city", city).commit();
        prefs.edit().putString("bankBranch", bankBranch).commit();
        prefs.edit().putString("bankName", bankName).commit();
        prefs.edit().putString("settleAccno", settleAccno).commit();
        prefs.edit().putString("settleBank", settleBank).commit();
        prefs.edit().putString("accName", accName).commit();

    }

    /**
     * Finds every view and registers this activity as the click, check and wheel listener.
     * onCreate must call it before initWheels and restoreSaved, which use these fields.
     */
    protected void bindViews() {
        backView = (TextView) findViewById(R.id.back);
        messageView = (TextView) findViewById(R.id.text);
        registerButton = (Button) findViewById(R.id.regiser);
        regionPanel = (RelativeLayout) findViewById(R.id.re4);

        // 银行卡类型、对公对私
        cardTypeGroup = (RadioGroup) findViewById(R.id.radioGroup3);
        accountKindGroup = (RadioGroup) findViewById(R.id.radioGroup4);

        bankNameView = (EditText) findViewById(R.id.bankName);
        settleBankView = (EditText) findViewById(R.id.settleBank);
        areaCodeView = (EditText) findViewById(R.id.areaCode);
        provinceView = (EditText) findViewById(R.id.province);
        cityView = (EditText) findViewById(R.id.city);
        bankBranchView= (EditText) findViewById(R.id.bankBranch);
        settleAccnoView = (EditText) findViewById(R.id.settleAccno);
        accNameView = (EditText) findViewById(R.id.accName);

        provinceWheel = (WheelView) findViewById(R.id.id_province);
        cityWheel = (WheelView) findViewById(R.id.id_city);
        districtWheel = (WheelView) findViewById(R.id.id_district);
        confirmButton = (Button) findViewById(R.id.btn_confirm);

        agreeBox = (CheckBox) findViewById(R.id.cb_agree);

        backView.setOnClickListener(this);
        areaCodeView.setOnClickListener(this);
        cardTypeGroup.setOnCheckedChangeListener(this);  //1借记卡 2贷记卡
        accountKindGroup.setOnCheckedChangeListener(this); //0对公 1对私

        provinceWheel.addChangingListener(this);
        cityWheel.addChangingListener(this);
        districtWheel.addChangingListener(this);
        confirmButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch(group.getId()){
            case R.id.radioGroup3:
                RadioButton radio3 = (RadioButton)findViewById(group.getCheckedRadioButtonId());
                String cardType = radio3.getText().toString();
                if(cardType.equals("借记卡")){
                    accountType = "1";
                }else if(cardType.equals("贷记卡")){
                    accountType = "2";
                }
                break;

            case R.id.radioGroup4:
                RadioButton radio4 = (RadioButton)findViewById(group.getCheckedRadioButtonId());
                String kind = radio4.getText().toString();
                if(kind.equals("对公")){
                    isPrivate = "0";
                }else if(kind.equals("对私")){
                    isPrivate = "1";
                }
                break;


        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back:
                openActivity(CompanyBankPicture.class);
                finish();
                break;
            // Tapping the area code field opens the region wheels; btn_confirm closes them again
            // through fillForm.
            case R.id.areaCode:
                regionPanel.setVisibility(View.VISIBLE);
                break;
            case R.id.regiser:
                // Validation stops at the first failing field with a toast, so only one problem is
                // reported per tap.
                readInputs();
                // accountType and isPrivate start empty and are only set by a radio choice.
                if (accountType.isEmpty()) {
                    showToast("请选择银行卡类型");
                    return;
                }
                if (isPrivate.isEmpty()) {
                    showToast("请选择账户标识");
                    return;
                }
                if (bankName.isEmpty()) {
                    showToast("选择开户行");
                    return;
                }
                // The bank number must be exactly 12 characters long.
                if (settleBank.isEmpty() || settleBank.length()!=12) {
                    showToast("输入12位联行号,长度位12");
                    return;
                }
                if (areaCode.isEmpty()) {
                    showToast("选择\t地区编码");
                    return;
                }
                if (province.isEmpty()) {
                    showToast("选择开户行所在省");
                    return;
                }
                if (city.isEmpty()) {
                    showToast("选择开户行所在市");
                    return;
                }
                if (bankName.isEmpty()) {
                    showToast("选择开户行");
                    return;
                }
                if (bankBranch.isEmpty()) {
                    showToast("选择支行名称");
                    return;
                }
                // The account number must be 16 to 19 characters: 15 is rejected, 16 and 19 pass,
                // and 20 is rejected.
                if (settleAccno.isEmpty() || settleAccno.length()>19 || settleAccno.length()<16) {
                    showToast("输入16——19位开户行帐号");
                    return;
                }
                if (accName.isEmpty()) {
                    showToast("输入开户姓名");
                    return;

                }if (!(agreeBox.isChecked())) {
                    // The agreement check comes last, so every field error is reported before this
                    // dialog appears.
                    new AlertDialog.Builder(this)
                            .setMessage("请同意云帆科技软件协议")
                            .setPositiveButton("确定", null).create().show();
                    return;
                }
                // Saved before the upload so the entries come back on the next visit even if the
                // request fails.
                saveInputs();
                Map params = new HashMap();
                try {

                    params.put("merType", merType);
                    params.put("passwd", passwd);
                    params.put("areaCode", areaCode);
                    params.put("phone", phoneNo);
                    params.put("linkPhone", linkPhone);
                    // certType is always sent as "1"; the cer extra is not used in the params.
                    params.put("certType", "1");
                    params.put("certNo", certNo);
                    params.put("certExpdate", certExpdate);
                    params.put("accountType", accountType);  //1借记卡 2贷记卡
                    params.put("isPrivate", isPrivate);  //0对公 1对私
                    params.put("settleAccno", settleAccno);  //开户行账号
                    params.put("settleBank", settleBank);  //联行号
                    params.put("lawMan", personMan);  //法人姓名
                    params.put("linkMan", linkMan);  //联系人
                    params.put("mchAddr", mchAddr);
                    params.put("bankName", bankName);  //开户行名称
                    params.put("province", province);  //省
                    params.put("city", city);  //市
                    params.put("bankBranch", bankBranch);  //支行名称
                    params.put("accName", accName);//账户名
                    params.put("sn",sn);


                    // Photos go as File objects under keys file1, file2 and file5 through file10,
                    // eight in all, each a .jpg under StoragePaths.appComPicPath.
                    params.put("file1", new File(StoragePaths.appComPicPath
                            + "/file1" + ".jpg"));
                    params.put("file2", new File(StoragePaths.appComPicPath
                            + "/file2" + ".jpg"));
                    params.put("file5", new File(StoragePaths.appComPicPath
                            + "/file5" + ".jpg"));
                    params.put("file6", new File(StoragePaths.appComPicPath
                            + "/file6" + ".jpg"));
                    params.put("file7", new File(StoragePaths.appComPicPath
                            + "/file7" + ".jpg"));
                    params.put("file8", new File(StoragePaths.appComPicPath
                            + "/file8" + ".jpg"));
                    params.put("file9", new File(StoragePaths.appComPicPath
                            + "/file9" + ".jpg"));
                    params.put("file10", new File(StoragePaths.appComPicPath
                            + "/file10" + ".jpg"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Tag 0 is passed back to onRequestResult, which does not branch on it.
                postRequest("/MposApp/registerMchInfo.action", params, 0);

                // The loading dialog is kept in progressDialog so that onRequestResult and
                // onDestroy can dismiss it.
                progressDialog = dialogFactory.createLoadingDialog(v.getContext(),"资料提交中......");
                progressDialog.show();


                break;

            case R.id.btn_confirm:
                fillForm();
                break;
        }
    }


    /** 当Activity第一调用时回调 */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires the custom title to be requested before setContentView; the title
        // layout is then set on the window.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.company_bank);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title);
        // bindViews must come before initWheels and restoreSaved, which use the bound views;
        // restoreSaved runs last so saved text fills the form.
        bindViews();
        dialogFactory = new DialogFactory();

        messageView.setText(R.string.company__bank_message);

        initWheels();
        readExtras();
        restoreSaved();
    }

    /** 当Activity被销毁时回调 */
    @Override
    protected void onDestroy() {
        // Dismisses a still-showing loading dialog so it is not left attached to the finishing
        // window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the delete key. Back leaves for CompanyBankPicture; other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            openActivity(CompanyBankPicture.class);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
