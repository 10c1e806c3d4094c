/*
 * Runs the home screen: a looping banner gallery with one indicator dot per banner, a menu button
 * and a balance button. onCreate wires the views and the gallery, then schedules scrollTask on a
 * timer and starts a refresh thread; both get this activity, as does handler. onPause clears
 * scrollTask.ready, and onDestroy cancels the timer, sets destroyed and sets ready again under the
 * task's lock. The gallery adapter calls selectPoint while it draws the selected banner, and the
 * back key asks for confirmation before exiting.
 */
package com.zalvora.mpay.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvora.mpay.base.BaseActivity;
import com.zalvora.mpay.gallery.GalleryAdapter;
import com.zalvora.mpay.util.GuideGallery;
import com.ndlanmpay.tencrwin.R;

import java.util.Map;
import java.util.Timer;

public class CarteActivity extends BaseActivity {
	
	public GuideGallery gallery;
	
	/**
	 * Index of the highlighted dot. It starts at 0 to match the dot that initGallery draws as
	 * current.
	 */
	private int currentIndex = 0;
	private RelativeLayout balanceLayout;
	private LinearLayout menuLayout;
	
	private Thread galleryThread = null;
	
	public boolean running = true;
	
	boolean destroyed = false;
	
	public CarteSpinnerTask scrollTask = null;
	
	int offset = 0;
	
	/**
	 * Time of the last accepted click in milliseconds. A value of 0 means no click yet, and the
	 * guard in onClick skips that case.
	 */
	private Long lastClickTime = 0L;
	
	Timer timer = new Timer();
		
	@SuppressLint("HandlerLeak")
	public Handler handler = new CarteActivityHandler(this);
	
	private void initGallery(){
		gallery = (GuideGallery) findViewById(R.id.image_wall_gallery);
		gallery.setImageActivity(this);
		GalleryAdapter adapter = new GalleryAdapter(this);
		gallery.setAdapter(adapter);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.gallery_point_linear);
		// One dot per entry in GalleryAdapter.bannerImages; selectPoint finds no child for a
		// missing dot and returns.
		for (int i = 0; i < GalleryAdapter.bannerImages.length; i++) {
			ImageView imageView = new ImageView(this);
			if (i == 0) {
				imageView.setBackgroundResource(R.drawable.feature_point_cur);
			} else {
				imageView.setBackgroundResource(R.drawable.feature_point);
			}
		    linearLayout.addView(imageView);
		}
	}
	
	protected void initViews() {
		menuLayout = (LinearLayout) findViewById(R.id.menu);
		balanceLayout = (RelativeLayout) findViewById(R.id.btn_balance);
		balanceLayout.setOnClickListener(this);
		menuLayout.setOnClickListener(this);
	}
	
	/**
	 * Moves the highlight from the dot at currentIndex to the dot at i, for example from 0 to 2
	 * when i is 2. currentIndex changes only once both dots exist. When i equals currentIndex, the
	 * same dot is reset and then highlighted again, so it stays current.
	 */
	public void selectPoint(int i) {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.gallery_point_linear);
		View oldView = linearLayout.getChildAt(currentIndex);
		View currentView = linearLayout.getChildAt(i);
		if (oldView == null || currentView == null)
			return;
		ImageView old = (ImageView) oldView;
		ImageView current = (ImageView) currentView;
		old.setBackgroundResource(R.drawable.feature_point);
		current.setBackgroundResource(R.drawable.feature_point_cur);
		currentIndex = i;
	}
	
	public void onRequestResult(Map sourceData, int requestCode) {
	}

	public void onResult(boolean isSuccess, Map sourceData, int requestCode) {
		if(isSuccess){
			showToast("查询余额成功");
		}else{
			showToast("查询余额失败");
		}
	}
	
	public void onClick(View v) {
		super.onClick(v);
		//防止重复点击
		if ((lastClickTime != 0)&&(System.currentTimeMillis() - lastClickTime < 2000)){
			return;
		}
		
		lastClickTime = System.currentTimeMillis();
		
		switch (v.getId()) {
			case R.id.menu: {
				Tab_MenuActivity.slidingMenu.b();
				break;
			}
			case R.id.btn_balance:{
				startFlow(4, null);
				break;
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carte_activity);
		initViews();
		initGallery();
		scrollTask = new CarteSpinnerTask(this);
		// The task first runs after 10 seconds, then every 10 seconds at a fixed rate.
		timer.scheduleAtFixedRate(scrollTask, 10000, 10000);  
		galleryThread = new CarteRefreshThread(this);
		galleryThread.start();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only back shows the exit dialog, and it is consumed; other keys get the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.sure_exit));
		builder.setTitle(getResources().getString(R.string.exit));
		builder.setPositiveButton(getResources().getString(R.string.settint_affirm), new CarteExitClickListener(this));
		builder.setNegativeButton(getResources().getString(R.string.cancel), new CarteDismissClickListener(this));
		builder.create().show();
		
		return true;
	}
	
	protected void onPause() {
		super.onPause();
		// Marks the scroll task as not ready; onDestroy sets it back before waking the task.
		scrollTask.ready = false;
	}

	protected void onDestroy() {
		super.onDestroy();
		// Stops the scroll timer and the refresh thread, which hold this activity; a scroll task
		// parked since onPause is woken so the timer's thread can end.
		timer.cancel();
		destroyed = true;
		synchronized (scrollTask) {
			scrollTask.ready = true;
			scrollTask.notifyAll();
		}
	}
}
