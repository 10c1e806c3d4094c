/*
 * Collects the merchant's business address and six document photos, then forwards the registration
 * data received from the earlier screen, plus the address, to CompanyBankInfoActivity. Each photo
 * tap goes to one shared click listener. onActivityResult then decodes either the camera file or
 * the gallery image, depending on pickSource, shows a scaled copy in the ImageView matching
 * request code 5 to 10, and rewrites photoFile as a JPEG. The next button proceeds only when the
 * address is non-empty and all six ImageViews hold an image; the address is kept in shared
 * preferences between visits.
 */
package com.zalvora.mpay.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvora.mpay.common.StoragePaths;
import com.zalvora.mpay.base.BaseActivity;
import com.zalvora.mpay.util.BitmapUtil;
import com.ndlanmpay.tencrwin.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public class CompanyBankPicture extends BaseActivity {

	private TextView backView;
	private TextView titleView;

	private ImageView file5View;  //开户许可证
	private ImageView file6View;  //组织机构代码证
	private ImageView file7View;  //房屋租赁合同
	private ImageView file8View;  //税务登记证
	private ImageView file9View;  //营业执照
	private ImageView file10View;  //现场照片

	private SharedPreferences prefs;

	Intent cameraIntent;
	Intent galleryIntent;

	private EditText addressEdit;
	private Button nextButton;



	String merType;
	String passwd;
	String personMan;
	String phoneNo;
	String linkMan;
	String linkPhone;
	String cer;
	String certNo;
	String certExpdate;
	String sn;
	String businessAddr;

	/**
	 * onActivityResult reads both fields: photoFile is where every result is written and, for
	 * non-gallery results, also the file decoded; pickSource 1 selects the gallery Uri, and any
	 * other value selects photoFile.
	 */
	File photoFile=null;
	int pickSource=0;

	/**
	 * One listener instance handles all six photo views and is given this activity.
	 */
	private View.OnClickListener photoClickListener=new CompanyBankPictureClickListener(this);

	private void restoreAddress(){

		// Reads the address saved by saveAddress under the same file and key.
		prefs = getSharedPreferences("ComInfo", Context.MODE_PRIVATE);
		addressEdit.setText(prefs.getString("mchAddr",null));
	}

	/**
	 * Reads the same extras as the bank screen except mchAddr, which comes from addressEdit
	 * instead.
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
		}
	}

	@Override
	public void onRequestResult(Map result, int tag) {

	}


	/**
	 * Stores the trimmed address set in onClick under the key restoreAddress reads.
	 */
	public void saveAddress() {

		prefs=getSharedPreferences("ComInfo",Context.MODE_PRIVATE);
		prefs.edit().putString("mchAddr", businessAddr).commit();

	}

	protected void initViews() {

		backView = (TextView) findViewById(R.id.back);
		titleView = (TextView) findViewById(R.id.text);
		addressEdit = (EditText) findViewById(R.id.mchAddr);

		file5View = (ImageView) findViewById(R.id.file5);
		file6View = (ImageView) findViewById(R.id.file6);
		file7View = (ImageView) findViewById(R.id.file7);
		file8View = (ImageView) findViewById(R.id.file8);
		file9View = (ImageView) findViewById(R.id.file9);
		file10View = (ImageView) findViewById(R.id.file10);

		nextButton = (Button) findViewById(R.id.next);

		backView.setOnClickListener(this);

		file5View.setOnClickListener(photoClickListener);
		file6View.setOnClickListener(photoClickListener);
		file7View.setOnClickListener(photoClickListener);
		file8View.setOnClickListener(photoClickListener);
		file9View.setOnClickListener(photoClickListener);
		file10View.setOnClickListener(photoClickListener);

		nextButton.setOnClickListener(this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			// A cancelled pick leaves the ImageView empty, and the later empty-drawable checks catch
			// that.
			if (resultCode == RESULT_OK) {

				String path=null;
				if(pickSource == 1){
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					// Resolves the gallery Uri to a file path through the DATA column. A null
					// cursor or an empty result leaves the path null, so no photo is shown.
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					if (cursor != null && cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						path = cursor.getString(columnIndex);
					}
					if (cursor != null) {
						cursor.close();
					}
				}else{
					path = photoFile.getPath();
				}

				BitmapFactory.Options opt = new BitmapFactory.Options();
				// inSampleSize 2 decodes at half width and half height, so a 4000x3000 photo loads
				// as 2000x1500 before BitmapUtil scales it.
				opt.inSampleSize = 2;
				Bitmap bitmap = BitmapUtil.scaleBitmap(
						BitmapFactory.decodeFile(path, opt), 300);

				if (bitmap != null) {
					// The request code selects the preview view; a code outside 5 to 10 shows
					// nothing, but the bitmap is still saved.
					switch (requestCode) {
					case 5:
						file5View.setImageBitmap(bitmap);
						break;
					case 6:
						file6View.setImageBitmap(bitmap);
						break;
					case 7:
						file7View.setImageBitmap(bitmap);
						break;
					case 8:
						file8View.setImageBitmap(bitmap);
						break;
					case 9:
						file9View.setImageBitmap(bitmap);
						break;
					case 10:
						file10View.setImageBitmap(bitmap);
						break;



					}

					FileOutputStream fos;
					try {
						// Writes the scaled preview, not the original image, to photoFile as a
						// JPEG at quality 100.
						fos = new FileOutputStream(photoFile);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
						fos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						// Also adds the bitmap to the system media store; any failure there is
						// ignored.
						android.provider.MediaStore.Images.Media.insertImage(
								getContentResolver(), bitmap, StoragePaths.appComPicPath,
								null);
					} catch (Exception e) {
					}
					// Asks the media scanner to scan the photo directory.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							Uri.parse("file://" + StoragePaths.appComPicPath)));

				}
			}

		} catch (OutOfMemoryError e) {
			// A bitmap too large for memory ends here with a toast and no preview.
			showToast("内存溢出");
		}


	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.back:
				openActivity(CompanyInfoActivity.class);
				finish();
				break;
			case R.id.next:
				// Checks run in order and stop at the first problem; an ImageView with no drawable
				// means that photo was never picked.
				businessAddr = addressEdit.getText().toString().trim();
				if (businessAddr.isEmpty()) {
					showToast("商户营业地址为空");
					return;
				}
				if (file5View.getDrawable() == null) {
					showToast("开户许可证为空");
					return;
				}
				if (file6View.getDrawable() == null) {
					showToast("组织机构代码证为空");
					return;
				}
				if (file7View.getDrawable() == null) {
					showToast("房屋租赁合同为空");
					return;
				}

				if (file8View.getDrawable() == null) {
					showToast("税务登记证为空");
					return;
				}

				if (file9View.getDrawable() == null) {
					showToast("营业执照为空");
					return;
				}

				if (file10View.getDrawable() == null) {
					showToast("现场照片为空");
					return;
				}

				saveAddress();
				Bundle b = new Bundle();
				b.putString("merType",merType);
				b.putString("passwd", passwd);
				b.putString("personMan", personMan);
				b.putString("phoneNo", phoneNo);
				b.putString("linkMan", linkMan);
				b.putString("linkPhone", linkPhone);
				// cer is always sent as "1", not the value read in readExtras.
				b.putString("cer", "1");
				b.putString("certNo", certNo);
				b.putString("certExpdate", certExpdate);
				b.putString("sn", sn);
				b.putString("mchAddr", businessAddr);
				// Hands off to the bank screen with the bundle and finishes this one.
				openActivity(CompanyBankInfoActivity.class,b);
				finish();

				break;
		}
	}

	/** 当Activity第一调用时回调 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The custom title is requested before setContentView, and initViews must run before the
		// title text and restoreAddress use the views.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.company_tenant);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);


		initViews();
		titleView.setText(R.string.company_contact_message);

		readExtras();
		restoreAddress();
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the delete key; back opens CompanyInfoActivity and finishes this screen, and
		// the default key handling then still runs.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			openActivity(CompanyInfoActivity.class);
			finish();
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

}
