/*
 * Collects a person's settlement bank details, checks them and submits them, together with data
 * passed in from the previous screen, as a merchant registration. onCreate binds the views, reads
 * the intent extras, fills the province, city and district wheels from AreaDataLoader, then
 * restores the last saved form from the "PerBnak" preferences. The wheels drive each other through
 * onChanged, and the confirm button copies the wheel choice into the province, city and area code
 * fields. The register button reads and checks every field, saves the form, posts it with five
 * image files, and onRequestResult handles the server reply.
 */
package com.zalvora.mpay.activity;

import android.app.AlertDialog;
import android.app.Dialog;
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

public class PersonBankInfoActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, OnWheelChangedListener {

    private TextView tvServiceAgreement;
    private Button confirmButton;
    private Button registerButton;
    private RadioGroup cardTypeGroup;
    private RadioGroup accountTypeGroup;
    private CheckBox agreeCheckBox;
    private RadioButton cardTypeButton;
    private RadioButton accountTypeButton;
    private EditText bankNameEdit;
    private EditText areaCodeEdit;
    private EditText provinceEdit;
    private EditText cityEdit;
    private EditText bankBranchEdit;
    private EditText bankAccountEdit;
    private EditText realNameEdit;
    private EditText mchAddrEdit;
    private RelativeLayout areaPanel;
    private Dialog progressDialog;
    private DialogFactory dialogHelper;
    private SharedPreferences prefs;
    private WheelView provinceWheel;
    private WheelView cityWheel;
    private WheelView districtWheel;
    private EditText bankCodeEdit;

    String merType;
    /**
     * cityMap maps a province name to its String[] of city entries, districtMap maps a city entry
     * to its districts, and zipMap maps a district to its zip code, as the casts in the wheel
     * methods read them.
     */
    private String[] provinces;
    private Map cityMap;
    private Map districtMap;
    private Map zipMap;
    String passwd;
    String lawMan;
    String phone;
    String mchAddress;
    String certNo;
    String certExpdate;
    String sn;
    String certType;
    /**
     * Both codes start empty, which registration treats as not chosen; only the two known labels
     * in each radio group set them, so an unknown label leaves the earlier value in place.
     */
    String isPrivate = "";
    String accountType = "";
    String bankName;
    String settleBank;
    String areaCode;
    String province;
    String city;
    String bankBranch;
    String settleAccno;
    String accName;
    /**
     * These follow the wheels as they turn and are independent of the form text; they reach the
     * form only when confirm calls applyAreaSelection.
     */
    protected String selectedProvince;
    protected String selectedCity;
    private TextView backView;
    private TextView titleView;
    protected String selectedDistrict="";
    protected String zipCode="";


    /**
     * Needs selectedCity to have at least four characters, or substring throws. For an entry
     * "Abc1234", the code is "1234" and the name is "Abc", because replaceAll removes every digit
     * run anywhere in the entry.
     */
    private void applyAreaSelection() {
            areaPanel.setVisibility(View.GONE);
            // the selected city entry ends with its 4-digit area code
            String code = selectedCity.substring(selectedCity.length()-4,selectedCity.length());
            String cityName = selectedCity.replaceAll("\\d+", "");
            // The edit texts take the wheel values only here, so turning the wheels without
            // pressing confirm leaves the form unchanged.
            provinceEdit.setText(selectedProvince);
            areaCodeEdit.setText(code);
            cityEdit.setText(cityName);
    }

    /**
     * Loads the area data and sets up the province, city and district wheels.
     */
    private void initWheels() {
        // The loader returns one map whose four keys hold the province array and the three lookup
        // maps; later steps index provinces directly, so it must not be empty.
        Map wheelData = AreaDataLoader.loadAreaData( appContext );
        provinces = (String[])wheelData.get("PROVINCE");
        cityMap = (Map)wheelData.get("CITY");
        districtMap = (Map)wheelData.get("DISTRICT");
        zipMap = (Map)wheelData.get("ZIPCODE");


        // Only the province wheel gets its adapter here; the city and district adapters are built
        // by updateCities from the current province. This needs bindViews to have found the wheels
        // first.
        provinceWheel.setViewAdapter( new ArrayWheelAdapter(this, provinces) );
        provinceWheel.setVisibleItems(7);
        cityWheel.setVisibleItems(7);
        districtWheel.setVisibleItems(7);
        updateCities();
        updateDistricts();
    }


    private void updateDistricts() {
        int cityIndex = cityWheel.getCurrentItem();
        // Reads the city from the current province's array by the city wheel index, so
        // updateCities must have set selectedProvince first; a province without cities gives an
        // empty city, as the one-entry fallback shows.
        String[] cities = (String[])cityMap.get(selectedProvince);
        selectedCity = cities == null || cities.length == 0 ? "" : cities[cityIndex];
        // A city with no districts, including the empty city, falls back to a single empty entry
        // so the wheel still has one item.
        String[] districts = (String[])districtMap.get(selectedCity);

        if (districts == null) {
            districts = new String[] { "" };
        }
        districtWheel.setViewAdapter(new ArrayWheelAdapter(this, districts));
        // The district wheel is reset to the top, but selectedDistrict and zipCode change only
        // when the district wheel itself turns.
        districtWheel.setCurrentItem(0);
    }


    private void updateCities() {
        int provinceIndex = provinceWheel.getCurrentItem();
        // Reads the province at the wheel position, so the index must be within provinces.
        selectedProvince = provinces[provinceIndex];

        String[] cities = (String[])cityMap.get(selectedProvince);
        if (cities == null) {
            cities = new String[] { "" };
        }
        cityWheel.setViewAdapter(new ArrayWheelAdapter(this, cities));
        // Resetting to the first city before updateDistricts makes the district wheel show the
        // first city of the new province, whatever city index was chosen before.
        cityWheel.setCurrentItem(0);
        updateDistricts();
    }

    /**
     * Restores the last entered bank details.
     */
    private void restoreSavedInfo(){
        // Uses the same preference file and keys that saveFormToPrefs writes, so the form comes
        // back as it was last submitted. A missing key gives null, which shows as empty text.
        prefs = getSharedPreferences("PerBnak", MODE_PRIVATE);
        areaCodeEdit.setText(prefs.getString("areaCode", null));
        provinceEdit.setText(prefs.getString("province", null));
        cityEdit.setText(prefs.getString("city", null));
        bankBranchEdit.setText(prefs.getString("bankBranch", null));
        bankNameEdit.setText(prefs.getString("bankName", null));
        bankAccountEdit.setText(prefs.getString("settleAccno", null));
        bankCodeEdit.setText(prefs.getString("settleBank", null));
        realNameEdit.setText(prefs.getString("accName", null));
        mchAddrEdit.setText(prefs.getString("mchAddr", null));
    }

    /**
     * Binds the views and registers the listeners.
     */
    protected void bindViews() {
        backView = (TextView)findViewById(R.id.back);
        titleView = (TextView)findViewById(R.id.text);
        areaPanel = (RelativeLayout) findViewById(R.id.re4);
        cardTypeGroup = (RadioGroup) findViewById(R.id.radioGroup3);
        accountTypeGroup = (RadioGroup)findViewById(R.id.radioGroup4);
        bankNameEdit = (EditText)findViewById(R.id.bankName);
        bankCodeEdit = (EditText) findViewById(R.id.settleBank);
        areaCodeEdit = (EditText)findViewById(R.id.areaCode);
        provinceEdit = (EditText)findViewById(R.id.province);
        cityEdit = (EditText)findViewById(R.id.city);
        bankBranchEdit = (EditText)findViewById(R.id.bankBranch);
        bankAccountEdit = (EditText)findViewById(R.id.settleAccno);
        realNameEdit = (EditText) findViewById(R.id.accName);
        mchAddrEdit = (EditText) findViewById(R.id.mchAddr);
        provinceWheel = (WheelView)findViewById(R.id.id_province);
        cityWheel = (WheelView) findViewById(R.id.id_city);
        districtWheel = (WheelView) findViewById(R.id.id_district);
        confirmButton = (Button) findViewById(R.id.btn_confirm) ;
        registerButton = (Button) findViewById(R.id.regiser);
        tvServiceAgreement = (TextView) findViewById(R.id.tv_service_agreement);
        agreeCheckBox = (CheckBox) findViewById(R.id.cb_agree);
        // The activity is the listener for clicks, radio changes and wheel changes, so onClick,
        // onCheckedChanged and onChanged must handle each view registered here.
        tvServiceAgreement.setOnClickListener(new BankInfoAgreementClickListener(this));
        backView.setOnClickListener(this);
        areaCodeEdit.setOnClickListener(this);
        cardTypeGroup.setOnCheckedChangeListener(this);
        accountTypeGroup.setOnCheckedChangeListener(this);
        provinceWheel.addChangingListener(this);
        cityWheel.addChangingListener(this);
        districtWheel.addChangingListener(this);
        confirmButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // The wheels are told apart by identity; a province change cascades through updateCities
        // into updateDistricts, and a city change redoes only the districts.
        if (wheel == provinceWheel) {
            updateCities();
        } else if (wheel == cityWheel) {
            updateDistricts();
        } else if (wheel == districtWheel) {
            // Looks up the district by its wheel position in the current city's array and then its
            // zip code; both are only kept in fields and are not sent with the registration. A city
            // without districts shows the one empty entry.
            String[] districts = (String[])districtMap.get(selectedCity);
            selectedDistrict = districts == null ? "" : districts[newValue];
            zipCode=(String)zipMap.get(selectedDistrict);
        }
    }

    @Override
    public void onRequestResult(Map ret, int resultCode) {
        // The reply map carries a "_SUCCESS_" flag and a "_RESULT_" string; both are read with
        // toString, so each key must be present.
        boolean success = Boolean.parseBoolean(ret.get("_SUCCESS_").toString());
        String result = ret.get("_RESULT_").toString();

        // Dismisses the loading dialog that onClick showed after posting, before any branch, so
        // every outcome closes it.
        progressDialog.dismiss();
        if (success) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // The reply nests its payload as a JSON string inside "resultMap", so it is parsed
                // twice. For {"resultMap":"{\"code\":0,\"msg\":\"ok\"}"} the code is 0 and the
                // screen moves to login.
                String resultMap = jsonObject.getString("resultMap");
                JSONObject jObject= new JSONObject(resultMap);
                int code = jObject.getInt("code");
                String msg = jObject.getString("msg");
                Toast.makeText(PersonBankInfoActivity.this,msg,Toast.LENGTH_LONG).show();
                showToast(msg);
                switch (code){

                    case 0:
                        Toast.makeText(PersonBankInfoActivity.this,msg,Toast.LENGTH_LONG).show();
                        openActivity(LoginActivity.class);
                        finish();
                        break;


                    // Any non-zero code only shows the server message and leaves the form open for
                    // another try.
                    default:

                        break;
                }



            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON or a missing key shows the same connection error as a failed
                // request.
                Toast.makeText(PersonBankInfoActivity.this,"连接服务器异常",Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(PersonBankInfoActivity.this,"连接服务器异常",Toast.LENGTH_LONG).show();
        }

    }

    public void readFormFields() {
        // Copies every input into fields that onClick checks and sends; it must run before
        // validation so the checks see the current text.
        bankName = bankNameEdit.getText().toString();
        areaCode = areaCodeEdit.getText().toString();
        province = provinceEdit.getText().toString();
        city = cityEdit.getText().toString();
        settleBank = bankCodeEdit.getText().toString();
        bankName = bankNameEdit.getText().toString();
        bankBranch = bankBranchEdit.getText().toString();
        settleAccno = bankAccountEdit.getText().toString();
        accName = realNameEdit.getText().toString();
        mchAddress = mchAddrEdit.getText().toString();
        // A group with no checked button gives null from findViewById of -1, read as an empty label.
        cardTypeButton=(RadioButton)findViewById(cardTypeGroup.getCheckedRadioButtonId());
        String card_type=cardTypeButton == null ? "" : cardTypeButton.getText().toString();
        // Maps the two card-type labels to codes "1" and "2"; the text of the checked button
        // decides, not its view id.
        if (card_type.equals("借记卡")) {
            accountType ="1";
        }else if (card_type.equals("贷记卡")){
            accountType ="2";
        }
        accountTypeButton=(RadioButton)findViewById(accountTypeGroup.getCheckedRadioButtonId());
        String account_type=accountTypeButton == null ? "" : accountTypeButton.getText().toString();
        if (account_type.equals("对公")) {
            isPrivate ="0";
        }else if (account_type.equals("对私")){
            isPrivate ="1";
        }
    }

    public void readIntentExtras(){
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Some extra keys differ from the field names: "personMan" fills lawMan, "phoneNo"
            // fills phone and "cerType" fills certType. With no extras at all, every field stays
            // null.
            merType = extras.getString("merType");
            passwd=extras.getString("passwd");
            lawMan=extras.getString("personMan");
            phone=extras.getString("phoneNo");
            certType=extras.getString("cerType");
            certNo=extras.getString("certNo");
            certExpdate=extras.getString("certExpdate");
            sn=extras.getString("sn");
        }
    }

    public void saveFormToPrefs() {
        prefs = getSharedPreferences("PerBnak", MODE_PRIVATE);
        // Each value is committed on its own, synchronously. Because this runs before the request
        // is posted, the form is restored on the next visit whether the request succeeds or not.
        prefs.edit().putString("areaCode",areaCode).commit();
        prefs.edit().putString("province",province).commit();
        prefs.edit().putString("city",city).commit();
        prefs.edit().putString("bankBranch",bankBranch).commit();
        prefs.edit().putString("bankName",bankName).commit();
        prefs.edit().putString("settleAccno",settleAccno).commit();
        prefs.edit().putString("settleBank",settleBank).commit();
        prefs.edit().putString("accName",accName).commit();
        prefs.edit().putString("mchAddr",mchAddress).commit();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Applies the same label-to-code mapping as readFormFields as soon as a button is checked,
        // so both paths give the same codes.
        switch (group.getId()){
            case R.id.radioGroup4:
                accountTypeButton=(RadioButton)findViewById(group.getCheckedRadioButtonId());
                String account_type=accountTypeButton.getText().toString();
                if (account_type.equals("对公")) {
                    isPrivate ="0";
                }else if (account_type.equals("对私")){
                    isPrivate ="1";
                }
                break;
            case R.id.radioGroup3:
                cardTypeButton=(RadioButton)findViewById(group.getCheckedRadioButtonId());
                String card_type=cardTypeButton.getText().toString();
                if (card_type.equals("借记卡")) {
                    accountType ="1";
                }else if (card_type.equals("贷记卡")){
                    accountType ="2";
                }
                break;
        }


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case  R.id.back:
                openActivity(PersonInfoActivity.class);
                finish();
                break;
            case R.id.areaCode:
                // Shows the wheel panel; the area fields are filled only when btn_confirm hides it
                // again.
                areaPanel.setVisibility(View.VISIBLE);
                break;

            case R.id.btn_confirm:
                applyAreaSelection();
                break;
            case R.id.regiser:
                readFormFields();
                // accountType and isPrivate stay empty until a button is checked; validation stops
                // at the first failing field.
                if (accountType.isEmpty()) {
                    showToast("请选择银行卡类型");
                } else if (isPrivate.isEmpty()) {
                    showToast("请选择账户标识");
                } else if (bankName.isEmpty()) {
                    showToast("选择开户行");
                } else if (settleBank.isEmpty()||settleBank.length()!=12) {
                    showToast("输入12位联行号,长度位12");
                } else if (areaCode.isEmpty()) {
                    showToast("选择\t地区编码");
                } else if (province.isEmpty()) {
                    showToast("选择开户行所在省");
                } else if (city.isEmpty()) {
                    showToast("选择开户行所在市");
                } else if (bankName.isEmpty()) {
                    showToast("选择开户行");
                } else if (bankBranch.isEmpty()) {
                    showToast("选择支行名称");
                } else if (settleAccno.isEmpty()||settleAccno.length()<16||settleAccno.length()>19) {
                    showToast("输入16——19位开户行帐号");
                }else if (accName.isEmpty()) {
                        showToast("输入开户姓名");
                }  else if (mchAddress.isEmpty()){
                    showToast("输入营业地址");
                } else {
                    // The agreement box is checked only after every field passes; without it,
                    // nothing is saved or sent.
                    if (agreeCheckBox.isChecked()) {
                        saveFormToPrefs();
                        Map params = new HashMap();
                        try{
                        params.put("merType", merType);
                        params.put("passwd", passwd);
                        params.put("areaCode", areaCode);
                        params.put("phone", phone);
                        // The certificate type sent is the fixed "1", not the certType value read
                        // from the extras.
                        params.put("certType", "1");
                        params.put("certNo", certNo);
                        params.put("certExpdate", certExpdate);
                        params.put("accountType", accountType);
                        params.put("isPrivate", isPrivate);
                        params.put("settleAccno", settleAccno);
                        params.put("settleBank", settleBank);
                        params.put("lawMan", lawMan);
                        params.put("mchAddr", mchAddress);
                        params.put("bankName", bankName);
                        params.put("province", province);
                        params.put("city", city);
                        params.put("bankBranch", bankBranch);
                        params.put("accName", accName);
                        params.put("sn", sn);
                        // The five image files are expected under appPicPath as file1 to file4 and
                        // file10 with a .jpg ending; only File objects are built here.
                        params.put("file1", new File(StoragePaths.appPicPath + "/file1" + ".jpg"));
                        params.put("file2", new File(StoragePaths.appPicPath + "/file2" + ".jpg"));
                        params.put("file3", new File(StoragePaths.appPicPath + "/file3" + ".jpg"));
                        params.put("file4", new File(StoragePaths.appPicPath + "/file4" + ".jpg"));
                        params.put("file10", new File(StoragePaths.appPicPath + "/file10" + ".jpg"));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // Request code 0 goes to postRequest, and the reply comes back through
                        // onRequestResult, which dismisses the dialog created next.
                        postRequest("/MposApp/registerMchInfo.action", params, 0);
                        progressDialog = dialogHelper.createLoadingDialog(view.getContext(), "资料提交中......");
                        progressDialog.show();
                    } else {
                        new AlertDialog.Builder(this).setMessage("请同意星辰支付软件协议").setPositiveButton("确定", null).create().show();
                    }
                }
                break;
            default:

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, and the custom title layout is set
        // after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.person_bank);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
        // bindViews must run before the title text is set and before initWheels, since both use
        // the views it finds. restoreSavedInfo runs last so the saved text fills the form.
        bindViews();
        titleView.setText(R.string.persion_bank_message);
        readIntentExtras();
        initWheels();
        dialogHelper = new DialogFactory();
        restoreSavedInfo();

    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing keeps its window from outliving the activity.
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Delete key presses are consumed; back returns to the personal info screen and closes this
        // one, other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_DEL){
            return true;
        }else if (keyCode == KeyEvent.KEYCODE_BACK){
            openActivity(PersonInfoActivity.class);
            finish();
        }
        return super.onKeyDown(keyCode,event);
    }

}
