package com.zalvora.mpay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ndlanmpay.tencrwin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Hosts;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Before
	public void startHosts() {
		Hosts.start();
	}

	@Test
	public void launcherShowsLoginAndSignUpWhenUpToDate() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		TextView login = home.findViewById(R.id.tologin);
		assertEquals("登录", login.getText().toString());
		login.performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
