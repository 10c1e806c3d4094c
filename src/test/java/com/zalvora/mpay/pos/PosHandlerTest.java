package com.zalvora.mpay.pos;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import com.synerio.MiniPosSDK.MiniPosSDKJni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Hosts;

/** How PosHandler reads the SDK's session ends: error codes, a declined sale, missing parameters. */
@RunWith(RobolectricTestRunner.class)
public class PosHandlerTest {

	@Before
	public void startHosts() {
		Hosts.start();
	}

	@Test
	public void errorCodesDeclineAndMissingParameters() {
		List<String> seen = new ArrayList<>();
		PosManager manager = PosManager.getInstance();
		manager.callback = (PosCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {PosCallback.class}, (proxy, method, args) -> seen.add(method.getName()
						+ (args == null ? "" : " " + args[0])) ? null : null);
		manager.tradeParams = Collections.singletonMap("AMOUNT", "000000000100");
		manager.tradeType = 1;
		PosHandler handler = new PosHandler(manager);
		for (int code : new int[] {2, 10, 6, 8, 9, 7, 11}) {
			handler.handleMessage(Message.obtain(null, 3, code, 0));
		}
		handler.handleMessage(Message.obtain(null, 3, 1, 0)); // the host declined the sale
		MiniPosSDKJni.MiniPosSDKInit(); // an SDK that holds no reader parameters
		manager.tradeType = 5;
		handler.handleMessage(Message.obtain(null, 20, 0, 0));
		assertEquals(Arrays.asList("onError 没有注册驱动", "onError 没有设置参数", "onError 设备没有响应", "onReset",
				"onError 发送8583包失败", "onError 接收8583包失败", "onError 设备响应超时", "onReset",
				"onError 设备繁忙，稍后再试", "onReset", "onReset", "onTradeDone false", "onTradeDone false"), seen);
	}
}
