/*
 * Collects a company's registration details and two ID photos, checks them, and passes them on to
 * CompanyBankPicture. onCreate binds the views, fills the expiry field with today's date, then
 * lays the last saved entries over the form. The expiry field opens a date picker, the SN field
 * asks the device for its serial number (the answer arrives in onResult), and the two images
 * return through onActivityResult. On Next, readInputs copies every field into the String members,
 * onClick checks them in order, and only a passing form is bundled, saved to the "ComInfo"
 * preferences and handed on.
 */
package com.zalvora.mpay.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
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

import com.ndlanmpay.tencrwin.R;
import com.zalvora.mpay.base.BaseActivity;
import com.zalvora.mpay.common.StoragePaths;
import com.zalvora.mpay.util.BitmapUtil;
import com.zalvora.mpay.util.UserProfilePrefs;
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

/**
 * 企业信息填写界面
 */
public class CompanyInfoActivity extends BaseActivity {

	/**
	 * One listener is shared by both photo views; onActivityResult later tells them apart by
	 * requestCode 1 (front) and 2 (back).
	 */
	private android.view.View.OnClickListener imageClickListener = new CompanyInfoPictureClickListener(this);
	private TextView nextButton;
	private TextView backButton;
	private TextView titleView;
	private ImageView frontImage;
	private ImageView backImage;
	private TextView merTypeView;
	private EditText passwdView;
	private EditText personManView;
	private EditText phoneNoView;
	private EditText linkManView;
	private EditText linkPhoneView;
	private EditText certTypeView;
	private EditText certNoView;
	private EditText certExpdateView;
	private EditText snView;
	Intent galleryIntent, cameraIntent;
	/**
	 * onActivityResult treats 1 as a gallery pick and resolves a file path from the returned URI;
	 * any other value makes it read the image from photoFile.
	 */
	int pickSource = 0;
	/**
	 * Must be set before a picture result arrives, because onActivityResult reads from it for
	 * non-gallery picks and always writes the scaled image back into it.
	 */
	File photoFile = null;
	String merType;
	String passwd;
	String personMan;
	String phoneNo;
	String linkMan;
	String linkPhone;
	String cerType;
	String certNo;
	String certExpdate;
	String sn;
	private UserProfilePrefs phoneStore;
	private String registeredPhone;
	private SharedPreferences prefs;
	/**
	 * Both dates are held as year*10000 + month*100 + day, so comparing the ints orders the dates;
	 * a later day, month or year always gives a larger number.
	 */
	private int today;
	private int expiryDate;
	/**
	 * month is zero-based, as Calendar.MONTH returns it; showDate adds one, and the date picker is
	 * given these fields unchanged.
	 */
	int year;
	int month;
	int day;
	private android.app.DatePickerDialog.OnDateSetListener dateSetListener = new CompanyInfoDateSetListener(this);
	Handler handler = new CompanyInfoHandler(this);
	
	/**
	 * 计算当前日期
	 */
	private void initDate() {
		final Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		// Needs initViews to have run first, since showDate writes into certExpdateView.
		showDate();
	}

	/**
	 * 显示当前日期
	 */
	final void showDate() {
		String dayShow;
		String monthShow;
		// Builds the digit-only yyyyMMdd form that readInputs parses; for example, month index 2
		// and day 5 become "03" and "05".
		String yearShow = year + "";
		// Month index 8 becomes "09" and index 9 becomes "10", so the month always has two digits.
		if (month + 1 < 10) {
			monthShow = "0" + (month + 1);
		} else {
			monthShow = "" + (month + 1);
		}
		if (day < 10) {
			dayShow = "0" + day;
		} else {
			dayShow = day + "";
		}
		certExpdateView.setText(new StringBuilder().append(yearShow)
				.append(monthShow).append(dayShow));
	}
	/**
	 * 读取用户上次填写的账户信息
	 */
	private void loadSavedInfo() {
		// These keys must match the ones written in saveInfo. A saved "certExpdate"
		// replaces the date set by initDate; without one, the field keeps that date. The password
		// is not kept, so its field comes back empty.
		prefs = getSharedPreferences("ComInfo", MODE_PRIVATE);
		passwdView.setText(prefs.getString("passwd", null));
		personManView.setText(prefs.getString("personMan", null));
		linkManView.setText(prefs.getString("linkMan", null));
		linkPhoneView.setText(prefs.getString("linkPhone", null));
		certTypeView.setText(prefs.getString("cerType", null));
		certNoView.setText(prefs.getString("certNo", null));
		certExpdateView.setText(prefs.getString("certExpdate", certExpdateView.getText().toString()));
		// The serial number is stored under "sn2", matching saveInfo.
		snView.setText(prefs.getString("sn2", null));
	}

	/**
	 * 时间选择器
	 */
	class CompanyInfoShowDialogListener implements View.OnClickListener {
		public void onClick(View v) {
			// Id 1 is the only dialog onCreateDialog builds; onPrepareDialog resets its date each
			// time it is shown.
			showDialog(1);
		}
	};
	
	/**
	 * 读取界面上填写的企业信息
	 */
	public void readInputs() {
		merType = merTypeView.getText().toString();
		passwd = passwdView.getText().toString();
		personMan = personManView.getText().toString();
		phoneNo = phoneNoView.getText().toString();
		linkMan = linkManView.getText().toString();
		linkPhone = linkPhoneView.getText().toString();
		cerType = certTypeView.getText().toString();
		certNo = certNoView.getText().toString();
		certExpdate = certExpdateView.getText().toString();
		sn = snView.getText().toString().trim();
		// Expects the digit-only yyyyMMdd text that showDate writes; Integer.parseInt throws
		// NumberFormatException on anything else, and onClick does not catch it.
		expiryDate = Integer.parseInt(certExpdate);

		// Formats today as "yyyy-MM-dd" and cuts out characters 0–3, 5–6 and 8–9, so the joined
		// digits have the same yyyyMMdd form as the expiry field.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String str = sdf.format(new Date());
		String y = str.substring(0, 4);
		String m = str.substring(5, 7);
		String d = str.substring(8);
		today = Integer.parseInt(y + m + d);
	}

	@Override
	public void onRequestResult(Map requestData, int requestType) {
	}

	@Override
	public void onResult(boolean success, Map result, int requestType) {
		// requestType is not checked; any successful result is read for its "SnNo" value.
		if (success) {
			String SN = result.get("SnNo").toString();
			snView.setText(SN);
		} else {
			showToast("获取机身码失败");
		}
	}

	public void saveInfo() {
		// Each value is committed on its own, synchronously, under the same keys that
		// loadSavedInfo reads. The password is not kept in plain text; it goes on in the bundle.
		prefs = getSharedPreferences("ComInfo", Context.MODE_PRIVATE);
		prefs.edit().remove("passwd").commit();
		prefs.edit().putString("personMan", personMan).commit();
		prefs.edit().putString("linkMan", linkMan).commit();
		prefs.edit().putString("linkPhone", linkPhone).commit();
		prefs.edit().putString("cerType", cerType).commit();
		prefs.edit().putString("certNo", certNo).commit();
		prefs.edit().putString("certExpdate", certExpdate).commit();
		prefs.edit().putString("sn2", sn).commit();
	}

	protected void initViews() {
		nextButton = (TextView) this.findViewById(R.id.next);
		backButton = (TextView) this.findViewById(R.id.back);
		titleView = (TextView) this.findViewById(R.id.text);
		frontImage = (ImageView) this.findViewById(R.id.file1);
		backImage = (ImageView) this.findViewById(R.id.file2);
		merTypeView = (TextView) this.findViewById(R.id.merType);
		passwdView = (EditText) this.findViewById(R.id.passwd);
		personManView = (EditText) this.findViewById(R.id.personMan);
		phoneNoView = (EditText) this.findViewById(R.id.phoneNo);
		linkManView = (EditText) this.findViewById(R.id.linkMan);
		linkPhoneView = (EditText) this.findViewById(R.id.linkPhone);
		certTypeView = (EditText) this.findViewById(R.id.certType);
		certNoView = (EditText) this.findViewById(R.id.certNo);
		certExpdateView = (EditText) this.findViewById(R.id.certExpdate);
		snView = (EditText) this.findViewById(R.id.sn);

		// Next, Back, the cert type field and the SN field all go to onClick; only Next, Back and
		// SN have a case there.
		nextButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		frontImage.setOnClickListener(imageClickListener);
		backImage.setOnClickListener(imageClickListener);
		certTypeView.setOnClickListener(this);
		certExpdateView.setOnClickListener(new CompanyInfoShowDialogListener());
		snView.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (resultCode == RESULT_OK) {
				String imgPath = null;
				// For a gallery pick, the DATA column of the first row gives the file path; if the
				// cursor is null or empty, imgPath stays null.
				if (pickSource == 1) {
					Uri uri = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = getContentResolver().query(uri,
							filePathColumn, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						imgPath = cursor.getString(columnIndex);
					}
					if (cursor != null) {
						cursor.close();
					}
				} else {
					imgPath = photoFile.getPath();
				}
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// Decodes at half the width and half the height, a quarter of the pixels, to limit
				// memory before scaling.
				opt.inSampleSize = 2;
				Bitmap b = BitmapFactory
						.decodeFile(imgPath, opt);
				if (b == null) {
					this.showToast("图片未保存");
					return;
				}
				b = BitmapUtil.scaleBitmap(b, 300);
				if (b != null) {
					// Any other requestCode updates no view, but the image is still written and
					// published below.
					switch (requestCode) {
					case 1:
						frontImage.setImageBitmap(b);
						break;
					case 2:
						backImage.setImageBitmap(b);
						break;
					}
					FileOutputStream fout;
					try {
						// Overwrites photoFile with the scaled image as a JPEG at quality 100,
						// whichever source the picture came from.
						fout = new FileOutputStream(photoFile);
						b.compress(Bitmap.CompressFormat.JPEG, 100, fout);
						fout.flush();
						fout.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// 将图片保存到系统相册
					try {
						// Failures while adding the image to the media store are ignored, so the
						// flow goes on to the scan broadcast.
						MediaStore.Images.Media.insertImage(
								this.getContentResolver(), b,
								StoragePaths.appComPicPath, null);
					} catch (Exception e) {
					}
					// 同步图片
					Uri uris = Uri.parse("file://"
							+ StoragePaths.appComPicPath);
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uris));
				}
			}
		} catch (OutOfMemoryError ex) {
			this.showToast("内存不足");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) { // 点击事件
		case R.id.back: // 返回按钮点击事件
			openActivity(MposActivity.class);
			finish();
			break;
		case R.id.sn: // SN点击事件
			this.startFlow(6, null);
			break;
		case R.id.next: // 下一步按钮点击事件
			readInputs();
			// The checks run in order and each failure breaks out after its toast, so the user
			// sees one message at a time.
			if (passwd.isEmpty() || passwd.length() < 6 || passwd.length() > 20) { // 密码为空或长度不符
				showToast("密码不能为空，且长度在6到20位之间");
				break;
			}
			if (personMan.isEmpty()) { // 法人代表人为空
				showToast("法人代表人为空");
				break;
			}
			// The phone number must exactly equal the username that onCreate read from
			// UserProfilePrefs.
			if (!phoneNo.equals(registeredPhone)) { // 注册手机号与验证手机号不一致
				showToast("注册手机号与验证手机号不一致");
				break;
			}
			if (linkMan.isEmpty()) { // 联系人为空
				showToast("联系人为空");
				break;
			}
			if (linkPhone.isEmpty()) { // 联系人电话为空
				showToast("联系人电话为空");
				break;
			}
			if (linkPhone.length() != 11) { // 联系人电话号码位数不正确
				showToast("联系人电话号码位数不正确");
				break;
			}
			if (certNo.isEmpty() || certNo.length() != 18) { // 法人证件号码不正确
				showToast("法人证件号码不正确");
				break;
			}
			// An expiry on the current day passes, because only a strictly smaller value is
			// rejected.
			if (expiryDate < today) { // 日期已过
				showToast("请输入有效日期");
				break;
			}
			if (sn.isEmpty()) { // 设备码为空
				showToast("设备码为空");
				break;
			}
			// A photo counts as present once a drawable is on the view, which onActivityResult
			// sets.
			if (frontImage.getDrawable() == null) { // 身份证正面照
				showToast("身份证正面照为空");
				break;
			}
			if (backImage.getDrawable() == null) { // 身份证反面照
				showToast("身份证反面照为空");
				break;
			}
			// 存入用户输入信息
			Bundle bundle = new Bundle();
			bundle.putString("merType", merType);
			bundle.putString("passwd", passwd);
			bundle.putString("personMan", personMan);
			bundle.putString("phoneNo", phoneNo);
			bundle.putString("linkMan", linkMan);
			bundle.putString("linkPhone", linkPhone);
			// "cer" is always sent as "1"; the cert type field's text is not put in the bundle.
			bundle.putString("cer", "1");
			bundle.putString("certNo", certNo);
			bundle.putString("certExpdate", certExpdate);
			bundle.putString("sn", sn);
			// 进入下一业务界面
			openActivity(CompanyBankPicture.class, bundle);
			// Saving runs after the next screen is opened and before this one finishes.
			saveInfo(); // 本地保存用户信息
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView; the custom title
		// layout is set afterwards.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// 加载布局文件
		setContentView(R.layout.company_info);
		// 加载标题栏
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		// The steps below all use the bound views, so this must come first.
		initViews();
		titleView.setText(R.string.company_message);
		// 读取用户信息
		phoneStore = new UserProfilePrefs(this);
		registeredPhone = phoneStore.getUsername();
		// 初始化时间
		initDate();
		// 加载上次填写的内容
		loadSavedInfo();
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only id 1 gets a dialog; any other id returns null.
		switch (id) {
		case 1:
			dialog = new DatePickerDialog(this, dateSetListener, year, month,
					day);
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each time this screen is destroyed, it closes the card reader device and tears down the
		// native SDK.
		MiniPosDriverInterface.DeviceClose();
		MiniPosSDKJni.MiniPosSDKJniDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The DEL key is consumed. Back returns to MposActivity and finishes this screen; other keys
		// get the default handling.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			openActivity(MposActivity.class);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		// onCreateDialog runs only once for an id, so the picker is moved back to the stored year,
		// month and day every time it is shown.
		case 1:
			((DatePickerDialog) dialog).updateDate(year, month, day);
			break;
		}
	}
}
