/*
 * Collects a merchant's legal-representative details and five photos, checks them, and passes them
 * on to PersonBankInfoActivity. onCreate binds the views, reads the registered phone from
 * UserProfilePrefs, restores saved fields from the PerInfo preferences and fills the expiry field
 * with today's date. The photo views share one click listener, and their images come back through
 * onActivityResult, keyed by request code; a device serial arrives through onResult. The next
 * button runs readInputs and then a chain of checks where the first failure shows a toast and
 * stops. Only when every check passes do saveInfo and the bundle hand-off run.
 */
package com.zalvora.mpay.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvora.mpay.base.BaseActivity;
import com.zalvora.mpay.common.StoragePaths;
import com.zalvora.mpay.util.BitmapUtil;
import com.zalvora.mpay.util.UserProfilePrefs;
import com.ndlanmpay.tencrwin.R;
import com.synerio.MiniPosSDK.MiniPosDriverInterface;
import com.synerio.MiniPosSDK.MiniPosSDKJni;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class PersonInfoActivity extends BaseActivity {

	// 商户类型
	private TextView merTypeView;

	// 密码
	private EditText passwdEdit;

	// 法人代表人
	private EditText personManEdit;

	// 注册人手机号
	private EditText phoneNoEdit;

	// 法人证件类型
	private EditText certTypeEdit;

	// 法人证件号码
	private EditText certNoEdit;

	// 证件有效期
	private EditText certExpdateEdit;

	// 机身码
	private EditText deviceSnEdit;

	// 拍照
	private ImageView idFrontImage;
	private ImageView idBackImage;
	private ImageView handHeldImage;
	private ImageView bankCardImage;
	private ImageView sceneImage;

	// 下一步按钮
	private TextView nextButton;

	// 返回
	private TextView backButton;

	/**
	 * Trimmed snapshots of the form, refreshed by readInputs; onClick validates these copies, not
	 * the live views.
	 */
	String merType;

	String passwd;

	String personMan;

	String phoneNo;

	String certType;

	String certNo;

	String certExpdate;

	String deviceSn;

	/**
	 * Login name from UserProfilePrefs; the entered phone number must equal it exactly.
	 */
	private String registeredPhone;

	/**
	 * Expiry and today's date as yyyyMMdd integers, so a plain int comparison orders them by day;
	 * both stay 0 until readInputs sees a non-empty expiry.
	 */
	private int certExpiryDate;

	private int todayDate;

	private TextView titleView;

	private UserProfilePrefs userInfoHelper;

	// 拍照
	File photoFile = null;
	/**
	 * A value of 1 makes onActivityResult look up the picked image's path in MediaStore; any other
	 * value makes it use photoFile.
	 */
	int photoSource = 0;

	Intent galleryIntent;
	Intent cameraIntent;

	// 拍照点击事件
	private View.OnClickListener photoClickListener = new PhotoPickClickListener(this);

	// 获取当前日期
	int year;
	/**
	 * Today's date as Calendar gives it, with a zero-based month; setDateText and the date dialog
	 * both read these fields.
	 */
	int month;
	int day;

	private SharedPreferences prefs;

	private void initCalendar() {
		final Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR); // 获取当前年份
		month = c.get(Calendar.MONTH);// 获取当前月份
		day = c.get(Calendar.DAY_OF_MONTH);// 获取当日期
		setDateText();
	}

	/**
	 * Writes year, month and day as yyyyMMdd, adding one to the zero-based month and padding month
	 * and day to two digits; month index 2 and day 5 give the year followed by 0305.
	 */
	final void setDateText() {
		certExpdateEdit.setText(new StringBuilder().append(year)
				.append(month + 1 < 10 ? "0" + (month + 1) : month + 1)
				.append(day < 10 ? "0" + day : day));
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new PersonInfoDateSetListener(this);

	/**
	 * 获取法人信息，供进行下步商户补充信息提取
	 */
	private void restoreSavedInfo() {
		// The "PerInfo" keys read here must match the ones written in saveInfo,
		// including the "cerType" spelling; a missing key yields null, which clears the field.
		// The password is not kept, so its field comes back empty.
		prefs = getSharedPreferences("PerInfo", MODE_PRIVATE);
		passwdEdit.setText(prefs.getString("passwd", null));
		personManEdit.setText(prefs.getString("personMan", null));
		certTypeEdit.setText(prefs.getString("cerType", null));
		certNoEdit.setText(prefs.getString("certNo", null));
		certExpdateEdit.setText(prefs.getString("certExpdate", null));
	}

	/**
	 * 读取输入的商户补充信息
	 */
	public void readInputs() {
		merType = merTypeView.getText().toString().trim();
		passwd = passwdEdit.getText().toString().trim();
		personMan = personManEdit.getText().toString().trim();
		phoneNo = phoneNoEdit.getText().toString().trim();
		certType = certTypeEdit.getText().toString().trim();
		certNo = certNoEdit.getText().toString().trim();
		certExpdate = certExpdateEdit.getText().toString().trim();
		deviceSn = deviceSnEdit.getText().toString().trim();

		// An empty expiry skips parsing, so certExpiryDate and todayDate keep their previous
		// values.
		if (!certExpdate.equals("")) {
			certExpiryDate = Integer.parseInt(certExpdate);
			// Today is formatted with dashes and the pieces are rejoined, giving the same
			// eight-digit yyyyMMdd shape as the expiry field.
			String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			String year = currentDate.substring(0, 4);
			String month = currentDate.substring(5, 7);
			String day = currentDate.substring(8);
			currentDate = year + month + day;
			todayDate = Integer.parseInt(currentDate);
		}
	}

	@Override
	public void onRequestResult(Map result, int requestType) {
	}

	@Override
	public void onResult(boolean isSuccess, Map result, int requestType) {
		if (isSuccess) {
			// A successful result must carry a SnNo entry, whose text goes into the serial field.
			String sn = result.get("SnNo").toString();
			deviceSnEdit.setText(sn);
		} else {
			showToast("获取机身码失败");
		}
	}

	/**
	 * 保存法人信息
	 */
	public void saveInfo() {
		// Each key is written with its own editor and commit, so every line is a separate
		// synchronous disk write. The password is not kept in plain text; it goes on in the bundle.
		prefs = getSharedPreferences("PerInfo", MODE_PRIVATE);
		prefs.edit().remove("passwd").commit();
		prefs.edit().putString("personMan", personMan).commit();
		prefs.edit().putString("cerType", certType).commit();
		prefs.edit().putString("certNo", certNo).commit();
		prefs.edit().putString("certExpdate", certExpdate).commit();
	}

	/**
	 * 初始化各控件并设置点击事件
	 */
	protected void initViews() {

		nextButton = (TextView) findViewById(R.id.next);

		backButton = (TextView) findViewById(R.id.back);
		titleView = (TextView) findViewById(R.id.text);
		merTypeView = (TextView) findViewById(R.id.merType);
		passwdEdit = (EditText) findViewById(R.id.passwd);
		personManEdit = (EditText) findViewById(R.id.personMan);
		phoneNoEdit = (EditText) findViewById(R.id.phoneNo);
		certTypeEdit = (EditText) findViewById(R.id.certType);
		certNoEdit = (EditText) findViewById(R.id.certNo);
		certExpdateEdit = (EditText) findViewById(R.id.certExpdate);
		deviceSnEdit = (EditText) findViewById(R.id.sn);

		idFrontImage = (ImageView) findViewById(R.id.file1);
		idBackImage = (ImageView) findViewById(R.id.file2);
		handHeldImage = (ImageView) findViewById(R.id.file3);
		bankCardImage = (ImageView) findViewById(R.id.file4);
		sceneImage = (ImageView) findViewById(R.id.file10);

		nextButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		certExpdateEdit.setOnClickListener(new SendMessageClickListener(this));

		// The serial field shares onClick, where a tap calls startFlow with 6.
		deviceSnEdit.setOnClickListener(this);
		// All five photo views share one listener; onActivityResult tells their results apart only
		// by request code.
		idFrontImage.setOnClickListener(photoClickListener);
		idBackImage.setOnClickListener(photoClickListener);
		handHeldImage.setOnClickListener(photoClickListener);
		bankCardImage.setOnClickListener(photoClickListener);
		sceneImage.setOnClickListener(photoClickListener);
	}

	/**
	 * 拍照进行后保存至SD卡的指定目录中
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (resultCode == RESULT_OK) {
				String filepath = "";
				// A gallery pick returns a content Uri, so the file path is read from its DATA
				// column; if the cursor is empty, the path stays empty and decoding yields null.
				if (photoSource == 1) {
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						filepath = cursor.getString(columnIndex);
					}
					if (cursor != null) {
						cursor.close();
					}
				} else {
					filepath = photoFile.getPath();
				}
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decodes at half width and half height, a quarter of the pixels, to limit memory
				// before scaling.
				opts.inSampleSize = 2;
				Bitmap photo = BitmapFactory.decodeFile(filepath, opts);

				if (photo != null) {

					photo = BitmapUtil.scaleBitmap(photo, 300);

					if (photo != null) {

						// Request codes 1 to 4 and 10 map to the five photo views; any other code
						// shows nothing, but the file is still written.
						switch (requestCode) {
							case 1:
								idFrontImage.setImageBitmap(photo);
								break;
							case 2:
								idBackImage.setImageBitmap(photo);
								break;
							case 3:
								handHeldImage.setImageBitmap(photo);
								break;
							case 4:
								bankCardImage.setImageBitmap(photo);
								break;
							case 10:
								sceneImage.setImageBitmap(photo);
								break;
						}

						// The scaled bitmap overwrites photoFile as a quality-100 JPEG, so the
						// stored file matches the preview.
						try {

							FileOutputStream fos = new FileOutputStream(photoFile);
							photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.flush();
							fos.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						try {
							// Also adds the bitmap to the media store with the app picture path as
							// its title; any exception here is ignored.
							MediaStore.Images.Media.insertImage(getContentResolver(), photo, StoragePaths.appPicPath, null);
						} catch (Exception e) {
						}

						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + StoragePaths.appPicPath)));
					}
				} else {
					showToast("图片没选择");
				}
			}
		} catch (OutOfMemoryError err) {
			// Decoding or scaling a large image can run out of memory; the error is caught, so the
			// activity stays up and shows a toast.
			showToast("内存不足");
		}
	}

	Handler messageHandler = new ShowDialogHandler(this);

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.back:
				openActivity(MposActivity.class);
				finish();
				break;
			case R.id.sn:
				startFlow(6, null);
				break;
			case R.id.next:
				readInputs();

				// The checks run in form order, and each failing one breaks out of the switch, so
				// the user sees only the first problem; the password must be 6 to 20 characters
				// after trimming.
				if(passwd.isEmpty() || passwd.length()<6||passwd.length()>20){
					showToast("密码不能为空，且长度在6到20位之间");
					break;
				}

				if(personMan.isEmpty()) {
					showToast("法人代表人为空");
					break;
				}

				if (!phoneNo.equals(registeredPhone)) {
					showToast("注册手机号与验证手机号不一致");
					break;
				}

				if (certNo.isEmpty()){
					showToast("法人有效证件号码为空");
					break;
				}

				if(certNo.length()!=18){
					showToast("证件号码不正确");
					break;
				}

				// Both values are yyyyMMdd ints, so an expiry earlier than today is rejected and
				// today itself passes.
				if (certExpiryDate < todayDate) {
					showToast("请输入有效日期");
					break;
				}

				if (deviceSn.equals("")) {
					showToast("设备码为空");
					break;
				}

				// A view with no drawable means no photo has been set for that slot.
				if(idFrontImage.getDrawable()==null){
					showToast("身份证正面照为空");
					break;
				}

				if(idBackImage.getDrawable()==null){
					showToast("身份证反面照为空");
					break;
				}

				if(handHeldImage.getDrawable()==null){
					showToast("手持身份证正面照为空");
					break;
				}

				if(bankCardImage.getDrawable()==null){
					showToast("银行卡正面照为空");
					break;
				}

				if(sceneImage.getDrawable()==null){
					showToast("现场照片为空");
					break;
				}

				// The fields are saved only after every check passes; the bundle sends cerType as
				// the fixed value 1, not the entered type.
				saveInfo();
				Bundle bundle = new Bundle();
				bundle.putString("merType", merType);
				bundle.putString("passwd", passwd);
				bundle.putString("personMan", personMan);
				bundle.putString("phoneNo", phoneNo);
				bundle.putString("certNo", certNo);
				bundle.putString("cerType", "1");
				bundle.putString("certExpdate", certExpdate);
				bundle.putString("sn", deviceSn);
				openActivity(PersonBankInfoActivity.class, bundle);
				finish();
				break;
		}
	}

	/**
	 * 进入补充商户信息界面时的初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, and the custom title layout is set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.person_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		// initViews must run before restoreSavedInfo and initCalendar, which write into the fields
		// it binds.
		initViews();

		userInfoHelper = new UserProfilePrefs(this);
		registeredPhone = userInfoHelper.getUsername();
		titleView.setText(R.string.persion_message);
		restoreSavedInfo();

		initCalendar();
		// Replaces both the restored expiry and the one initCalendar wrote with today's date as
		// yyyyMMdd.
		Long mTime = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String time = sdf.format(mTime);
		certExpdateEdit.setText(time);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 1:
				// Id 1 is the expiry date picker, started from today's fields; any other id gives
				// null.
				dialog = new DatePickerDialog(this, dateSetListener, year, month, day);
				break;
		}
		return dialog;
	}

	/**
	 * 打开日期对话框前更新日期
	 */
	@Deprecated
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Managed dialogs are reused, so this resets the picker to the stored year, month and day
		// each time it opens.
		switch (id) {
			case 1:
				((DatePickerDialog) dialog).updateDate(year, month, day);
				break;
		}
	}

	/**
	 * 销毁时关闭设备并释放相关资源
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the device and releases the SDK when this screen is destroyed.
		MiniPosDriverInterface.DeviceClose();
		MiniPosSDKJni.MiniPosSDKJniDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The delete key is consumed; back returns to MposActivity, other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			openActivity(MposActivity.class);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
