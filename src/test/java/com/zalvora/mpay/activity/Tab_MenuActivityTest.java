package com.zalvora.mpay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.ndlanmpay.tencrwin.R;

import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.Hosts;

@RunWith(RobolectricTestRunner.class)
public class Tab_MenuActivityTest {

	@Before
	public void startHosts() {
		Hosts.start();
	}

	/** Opens the tab's content as the host would (Robolectric's TabHost does not start it). */
	private static <T extends Activity> T openTab(TabHost tabHost, String tag, Class<T> type) {
		Intent content = shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
		assertEquals(type.getName(), content.getComponent().getClassName());
		return Robolectric.buildActivity(type, content).setup().get();
	}

	@Test
	public void tabsSideMenuRowsAndBannerScroll() {
		Tab_MenuActivity menu = Robolectric.buildActivity(Tab_MenuActivity.class).setup().get();
		TabHost tabHost = menu.getTabHost();
		assertEquals("1", tabHost.getCurrentTabTag());
		ConsumeActivity consume = openTab(tabHost, "1", ConsumeActivity.class);
		View row = menu.findViewById(R.id.oneRelative);

		// the sale tab's menu button shows the side menu, a second press hides it
		assertFalse(row.isShown());
		consume.findViewById(R.id.menu).performClick();
		assertTrue(row.isShown());
		consume.findViewById(R.id.menu).performClick();
		assertFalse(row.isShown());

		menu.findViewById(R.id.mainTabs_radio_msg).performClick();
		assertEquals("2", tabHost.getCurrentTabTag());
		CarteActivity carte = openTab(tabHost, "2", CarteActivity.class);
		carte.findViewById(R.id.menu).performClick();
		assertTrue(row.isShown());

		row.performClick();
		assertEquals("正在开发中......", ShadowToast.getTextOfLatestToast());
		menu.findViewById(R.id.twoRelative).performClick();
		assertEquals(DealActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.threeRelative).performClick();
		assertEquals(CommonActivity.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.fourRelative).performClick();
		AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(exit.isShowing());
		assertEquals("确定要退出吗？", shadowOf(exit).getMessage().toString());

		// the banner's timer task moves the gallery one place and the dot follows
		LinearLayout dots = carte.findViewById(R.id.gallery_point_linear);
		assertEquals(6, dots.getChildCount());
		int before = carte.gallery.getSelectedItemPosition();
		carte.scrollTask.run();
		ShadowLooper.idleMainLooper();
		int after = carte.gallery.getSelectedItemPosition();
		assertEquals(before + 1, after);
		int cur = shadowOf(dots.getChildAt(after % 6).getBackground()).getCreatedFromResId();
		assertEquals(R.drawable.feature_point_cur, cur);
		assertEquals(R.drawable.feature_point,
				shadowOf(dots.getChildAt(before % 6).getBackground()).getCreatedFromResId());
	}

	@Test
	public void homeBackAsksToExitOtherKeysDoNotAndCloseStopsTimer() {
		ActivityController<CarteActivity> home = Robolectric.buildActivity(CarteActivity.class).setup();
		CarteActivity carte = home.get();
		ConsumeActivityTest.key(carte, KeyEvent.KEYCODE_VOLUME_UP);
		assertNull(ShadowDialog.getLatestDialog());
		// back shows the exit dialog and the screen stays under it
		ConsumeActivityTest.key(carte, KeyEvent.KEYCODE_BACK);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(carte.isFinishing());

		home.pause().stop().destroy();
		assertThrows(IllegalStateException.class, () -> carte.timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 1000));
	}
}
