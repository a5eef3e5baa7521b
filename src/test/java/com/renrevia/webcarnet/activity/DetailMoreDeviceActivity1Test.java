/*
 * Builds DetailMoreDeviceActivity1 for a StandIn account with a product Device and checks that it
 * shows the device's first page, that the buy button opens and then submits an order form, that
 * missing fields are named, and that an unreachable server is reported. setUp registers and logs
 * in first, so the sign extra is valid and the stored order can be read back from StandIn with the
 * same sign. The activity is built fresh for every test, with the form closed.
 */
package com.renrevia.webcarnet.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.example.webcarnet.R;
import com.renrevia.webcarnet.entity.Device;
import com.renrevia.webcarnet.host.StandIn;
import com.renrevia.webcarnet.util.CarNetTool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J13: the one-page product view and its order form, started as RelationActivity starts its twin. */
@RunWith(RobolectricTestRunner.class)
public class DetailMoreDeviceActivity1Test {
	private static final String PHONE = "13800000023";
	private String sign;
	private DetailMoreDeviceActivity1 page;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		StandIn.register(PHONE, "pw23");
		sign = StandIn.login(PHONE, "pw23");
		Device device = new Device();
		device.setName("护车卫士电摩安防版(湖北众景)");
		device.setHeader("");
		// The device has two pages; the test expects the view to load url, not url1.
		device.setUrl(CarNetTool.serverHost + "/img/11.html");
		device.setUrl1(CarNetTool.serverHost + "/img/12.html");
		// The device type "04" is what the order sent to StandIn carries as did.
		device.setType("04");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailMoreDeviceActivity1.class)
				.putExtra("device", device).putExtra("mdn", "").putExtra("sign", sign).putExtra("loginname", PHONE)
				.putExtra("jsonStr", "").putExtra("flag", "login").putExtra("owner", "");
		page = Robolectric.buildActivity(DetailMoreDeviceActivity1.class, intent).setup().get();
	}

	@After
	public void tearDown() {
		StandIn.stop();
	}

	private void buy() {
		// The same button opens the form and submits it; its label changes between the two.
		page.findViewById(R.btn.buy).performClick();
	}

	private void type(int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	@Test
	public void showsTheProductAndOrdersIt() throws Exception {
		WebView web = (WebView) page.findViewById(R.id.webView);
		assertEquals(CarNetTool.serverHost + "/img/11.html", shadowOf(web).getLastLoadedUrl());
		// The phone field is filled in from the loginname extra.
		assertEquals(PHONE, ((EditText) page.findViewById(R.txt.tel)).getText().toString());
		buy();
		assertEquals(View.VISIBLE, page.findViewById(R.id.inputContainer).getVisibility());
		assertEquals("确定", ((Button) page.findViewById(R.btn.buy)).getText().toString());
		type(R.txt.name, "张三");
		type(R.txt.bz, "下午联系");
		buy();
		assertEquals(View.GONE, page.findViewById(R.id.inputContainer).getVisibility());
		// The toast comes only after the order request has finished in the background, so the test
		// waits for it.
		StandIn.waitUntil(() -> "恭喜，您的订购请求已提交，我们会在3个工作日你与您取得联系，谢谢".equals(ShadowToast.getTextOfLatestToast()));
		// StandIn returns the order stored for this sign, so the fields the form sent can be
		// checked one by one.
		JSONObject order = StandIn.get("/?cmd=order&sign=" + sign);
		assertEquals("04", order.getString("did"));
		assertEquals("张三", order.getString("contact"));
		assertEquals(PHONE, order.getString("phone"));
	}

	@Test
	public void theFormAsksForWhatIsMissingAndBackClosesIt() throws Exception {
		buy();
		// The first tap opens the form and the second submits it empty, which names the missing
		// name field first.
		buy();
		StandIn.waitUntil(() -> "请输入您的姓名".equals(ShadowToast.getTextOfLatestToast()));
		type(R.txt.name, "张三");
		buy();
		StandIn.waitUntil(() -> "请输入您的备注说明".equals(ShadowToast.getTextOfLatestToast()));
		// BACK closes the open form and puts the button label back, instead of leaving the screen.
		page.onBackPressed();
		assertEquals(View.GONE, page.findViewById(R.id.inputContainer).getVisibility());
		assertEquals("我要订购", ((Button) page.findViewById(R.btn.buy)).getText().toString());
	}

	@Test
	public void anUnreachableServerIsSaid() throws Exception {
		// Stopping StandIn before the submit makes the order request fail, which the screen
		// reports as a busy server.
		StandIn.stop();
		buy();
		type(R.txt.name, "张三");
		type(R.txt.bz, "下午联系");
		buy();
		StandIn.waitUntil(() -> "抱歉，服务器忙，请稍候再试".equals(ShadowToast.getTextOfLatestToast()));
	}
}
