/*
 * Exercises Global, Request's inherited HTTP caching and error reporting, LocalData persistence
 * and SetingActivity against Host's stub server. Cache tests count how often the server saw a path
 * through Host.hits. Error tests read HttpConnection's private static errType by reflection after
 * each call.
 */
package com.obtalin.jsnccqjy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.obtalin.core.http.HttpConnection;
import com.obtalin.jsnccqjy.common.Configuration;
import com.obtalin.jsnccqjy.common.LocalData;
import com.obtalin.jsnccqjy.core.request.Global;
import com.obtalin.jsnccqjy.core.request.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collections;

/** Requests, the title table, saved data and the server address. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final Request request = Request.getInstance();

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	private static int hits(String page) {
		return Collections.frequency(Host.hits, "/nccqjy/" + page);
	}

	private static int errType() throws Exception {
		Field errType = HttpConnection.class.getDeclaredField("errType");
		errType.setAccessible(true);
		// The field is static, hence getInt(null).
		return errType.getInt(null);
	}

	@Test
	public void titlesAreFetchedSavedAndRestoredOnTheNextStart() {
		// init queues the version request, and requestTitle queues the titles behind it on
		// Global's single thread.
		Global.instance().init(app, null);
		Global.instance().requestTitle();
		assertTrue(Host.runUntil(0, () -> Global.instance().getTitleResponse() != null));
		// Clearing the parsed table and then running Configuration.init shows the titles come back
		// from what onResponse saved, not from memory.
		Global.instance().setTitleResponse(null);
		Configuration.getInstance().init(app);
		assertEquals("交易详情###blank", Global.instance().getTitleResponse().getData().get("glApp/deal-check/detail.do"));
	}

	@Test
	public void initRestoresSavedDataAndPassesOverATitleThatDoesNotParse() {
		LocalData.saveAccesstoken(app, "t1");
		LocalData.saveAccount(app, "a1");
		LocalData.saveAppUnitId(app, "u1");
		LocalData.saveVersion(app, "p1");
		// Text that is not JSON is saved as the title, so init must pass over it while still
		// restoring the other values into Global's statics.
		LocalData.saveTitle(app, "<html>");
		Configuration.getInstance().init(app);
		assertEquals("t1 a1 u1 p1", Global.ACCESSTOKEN + " " + Global.ACCOUNT + " " + Global.APPUNITID + " " + Global.VERSION);
		assertNull(Global.instance().getTitleResponse());
	}

	@Test
	public void savedServerAddressPointsTheAppAtThatServer() {
		// The stub server's address, saved by Host.start, is typed back in later, so requests
		// still reach the stub afterwards.
		String address = LocalData.getIp(app);
		// Saved first, so the screen opens showing a different address.
		LocalData.saveIp(app, "127.0.0.1:1");
		SetingActivity seting = Robolectric.buildActivity(SetingActivity.class).setup().get();
		EditText ip = (EditText) seting.findViewById(R.id.ip);
		assertEquals("127.0.0.1:1", ip.getText().toString());
		ip.setText(address);
		seting.findViewById(R.id.save).performClick();
		assertEquals(address, LocalData.getIp(app));
		assertTrue(seting.isFinishing());

		// Reset to the default URL, so the assertion below can pass only if init applies the saved
		// address.
		Configuration.DEFAULT_BASEURL = Configuration.DEFAULT_BASIC_URL;
		Global.instance().init(app, null);
		assertEquals("http://" + address + "/nccqjy/", Configuration.DEFAULT_BASEURL);
		Global.instance().requestTitle();
		assertTrue(Host.runUntil(0, () -> Global.instance().getTitleResponse() != null));
	}

	@Test
	public void cachedGetIsAnsweredFromTheCache() {
		String url = Host.base() + "app/title.do";
		// true allows the cached answer, so the second call must be served without a second hit.
		String body = request.requesturl(url, true);
		assertEquals(body, request.requesturl(url, true));
		assertEquals(1, hits("app/title.do"));
	}

	@Test
	public void forcedFetchOfACachedListDropsItsOtherPagesAndKeepsTheNewBody() {
		// Two pages of one list. Hits 1 and 2 fill the cache, and hit 3 is the forced fetch of
		// page 1, whose "new" body then answers page 1 from the cache. Page 2's entry was dropped,
		// so it is fetched again as hit 4.
		String page1 = Host.base() + "app/list.do?currentPage=1&t=1";
		String page2 = Host.base() + "app/list.do?currentPage=2&t=1";
		Host.answer("app/list.do", 200, "old");
		request.requesturl(page1, true);
		request.requesturl(page2, true);
		Host.answer("app/list.do", 200, "new");
		assertEquals("new", request.requesturl(page1, false));
		assertEquals("new", request.requesturl(page1, true));
		assertEquals("new", request.requesturl(page2, true));
		assertEquals(4, hits("app/list.do"));
	}

	@Test
	public void failuresGiveNullWithTheirErrorAndAnEmptyBodyIsNotCached() throws Exception {
		// A 503 gives null and records ERR_SERVER_NOT_AVAILABLE.
		Host.answer("app/down.do", 503, "busy");
		assertNull(request.requesturl(Host.base() + "app/down.do", true));
		assertEquals(HttpConnection.ERR_SERVER_NOT_AVAILABLE, errType());

		// A port freed by closing its socket refuses connections, and that failure is recorded as
		// ERR_CONNECT_TIMEOUT.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		assertNull(request.requesturl("http://127.0.0.1:" + closed.getLocalPort() + "/nccqjy/app/title.do", true));
		assertEquals(HttpConnection.ERR_CONNECT_TIMEOUT, errType());

		// A 200 with an empty body also gives null, but with ERR_NONE, and is not cached, so the
		// second call reaches the server again.
		Host.answer("app/empty.do", 200, "");
		assertNull(request.requesturl(Host.base() + "app/empty.do", true));
		assertEquals(HttpConnection.ERR_NONE, errType());
		request.requesturl(Host.base() + "app/empty.do", true);
		assertEquals(2, hits("app/empty.do"));
	}
}
