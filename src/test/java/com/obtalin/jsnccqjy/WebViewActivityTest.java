/*
 * Exercises WebViewActivity under Robolectric by invoking its WebViewClient and WebChromeClient
 * callbacks directly, then reading the intents it starts, its result code, toasts, dialogs and
 * view visibility. setUp starts Host and parses the title list from the served files into Global,
 * so pages look up their titles without a network round trip; one test clears them to cover the
 * case of none. open builds the activity with a url extra, link plays a link tap, visit also
 * records history, and choose opens the file chooser and picks an option. The page's file
 * callback, toPage, writes whatever it receives into handed.
 */
package com.obtalin.jsnccqjy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obtalin.core.json.HttpJsonAdapter;
import com.obtalin.jsnccqjy.common.Configuration;
import com.obtalin.jsnccqjy.common.Initialization;
import com.obtalin.jsnccqjy.common.LocalData;
import com.obtalin.jsnccqjy.core.request.Global;
import com.obtalin.jsnccqjy.model.response.TitleRes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** WebViewActivity: titles and URLs, link rules, back, load errors, the add button, photo upload. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	/**
	 * Starts as a one-element array holding Uri.EMPTY, so assertNull passes only when the callback
	 * was really called with null.
	 */
	private final Uri[][] handed = { { Uri.EMPTY } };
	private final ValueCallback<Uri[]> toPage = uris -> handed[0] = uris;

	@Before
	public void setUp() throws Exception {
		Host.start();
		// Read relative to the working directory, then parsed into TitleRes as the title request
		// would be.
		String titles = new String(Files.readAllBytes(Paths.get("stubs/www/nccqjy/app/title.do")), StandardCharsets.UTF_8);
		Global.instance().setTitleResponse(HttpJsonAdapter.getInstance().get(titles, TitleRes.class));
	}

	private static WebViewActivity open(String page) {
		// The page path is joined to Host.base; setup takes the activity through create, start and
		// resume.
		Intent intent = new Intent().putExtra("url", Host.base() + page);
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	private static WebView webView(Activity page) {
		return (WebView) page.findViewById(R.id.webView);
	}

	private static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static void link(Activity page, String url) {
		// The boolean returned is ignored; effects are read afterwards from the activity and its
		// shadows.
		shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), url);
	}

	private static void tap(View view) {
		// A down then an up at (0,0), dispatched as a finger press would be rather than through
		// performClick.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static void pressBack(Activity page) {
		// Calls onKeyDown directly; tests then check isFinishing to see whether back left the
		// activity.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void pageShowsItsTitleAndCarriesTheCurrentTokenAndUnitId() {
		Global.ACCESSTOKEN = "t1";
		Global.APPUNITID = "u1";
		// The old accesstoken is dropped, id=5 kept, and the current token and unit id appended in
		// that order.
		WebViewActivity page = open("glApp/deal-check/result.do?accesstoken=old&id=5");
		assertEquals("办理结果", text(page, R.id.topTitle));
		assertEquals(Host.base() + "glApp/deal-check/result.do?id=5&accesstoken=t1&appUnitId=u1", Host.url(page));
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(page).getSettings().getMixedContentMode());
	}

	@Test
	public void unitIdInTheUrlIsKeptAndOnlyCloseStopsGoingBack() {
		Global.ACCESSTOKEN = "t1";
		Global.APPUNITID = "u1";
		// An appUnitId already present is kept, so only accesstoken=t1 is appended and u1 is not.
		WebViewActivity page = open("glApp/deal-check.do?appUnitId=9");
		assertEquals(Host.base() + "glApp/deal-check.do?appUnitId=9&accesstoken=t1", Host.url(page));
		// The title follows each link, and a back press returns to the earlier page's title with
		// the activity left open.
		visit(page, "glApp/deal-check.do", "glApp/my/index.do");
		assertEquals("我的", text(page, R.id.topTitle));
		pressBack(page);
		assertEquals("交易管理", text(page, R.id.topTitle));
		assertFalse(page.isFinishing());

		page = open("glApp/login.do");
		// Three pages are in history, yet back here finishes the activity.
		visit(page, "glApp/login.do", "glApp/my/index.do", "glApp/login.do");
		pressBack(page);
		assertTrue(page.isFinishing());
	}

	/** Follows links to the pages, the WebView keeping them in its history as a device's does. */
	private static void visit(WebViewActivity page, String... pages) {
		// Links start at the second page because open already loaded the first; each page is then
		// pushed onto the shadow history.
		for (int i = 0; i < pages.length; i++) {
			if (i > 0) {
				link(page, Host.base() + pages[i]);
			}
			shadowOf(webView(page)).pushEntryToHistory(Host.base() + pages[i]);
		}
	}

	@Test
	public void linksFollowTheirTitleFlagsAndHosts() {
		WebViewActivity page = open("glApp/deal-check.do");
		// A tel: link opens the dialer with ACTION_DIAL.
		link(page, "tel:10086");
		assertEquals(Intent.ACTION_DIAL, shadowOf(page).getNextStartedActivity().getAction());

		String detail = Host.base() + "glApp/deal-check/detail.do?id=1";
		// The detail page opens in a new activity for result with request code 1 and the address
		// unchanged; a BACK_REFRESH result reloads this page once.
		link(page, detail);
		IntentForResult blank = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(1, blank.requestCode);
		assertEquals(detail, blank.intent.getStringExtra("url"));
		shadowOf(page).receiveResult(blank.intent, Configuration.BACK_REFRESH, new Intent());
		assertEquals(1, shadowOf(webView(page)).getReloadInvocations());

		// Both a help page on the app host and an address on an outside host open in a browser via
		// ACTION_VIEW with the exact address.
		String[] outside = { Host.base() + "glApp/my/help.do", "https://wx.tenpay.com/pay?id=1" };
		for (String url : outside) {
			link(page, url);
			Intent browser = shadowOf(page).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(url, browser.getDataString());
		}

		// With no app installed for com.bank.none, the decoded downloadUrl opens; with both
		// parameters the string null, a toast is shown instead.
		link(page, Host.base() + "app/my/openBankApp.do?packageName=com.bank.none&downloadUrl=http%3A%2F%2Fbank.example%2Fa.apk");
		assertEquals("http://bank.example/a.apk", shadowOf(page).getNextStartedActivity().getDataString());
		link(page, Host.base() + "app/my/openBankApp.do?packageName=null&downloadUrl=null");
		assertEquals("请您与贷款公司联系！", ShadowToast.getTextOfLatestToast());

		// This link loads in place: back button hidden, empty accesstoken appended since no token
		// is set here, and the activity stays open.
		link(page, Host.base() + "glApp/deal-check/result.do");
		assertEquals(View.GONE, page.findViewById(R.id.back).getVisibility());
		assertEquals(Host.base() + "glApp/deal-check/result.do?accesstoken=", Host.url(page));
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(page).getSettings().getMixedContentMode());
		assertFalse(page.isFinishing());

		// close.do finishes the activity.
		link(page, Host.base() + "glApp/deal-synth/close.do");
		assertTrue(page.isFinishing());
	}

	@Test
	public void linksAndBackWorkBeforeTheTitlesHaveLoaded() {
		// The title request answers 500 with an empty body and the parsed titles are cleared, yet
		// links still load in place and back finishes the page.
		Host.answer("app/title.do", 500, "");
		Global.instance().setTitleResponse(null);
		WebViewActivity page = open("glApp/deal-check.do");
		link(page, Host.base() + "glApp/my/index.do");
		assertEquals(Host.base() + "glApp/my/index.do?accesstoken=", Host.url(page));
		pressBack(page);
		assertTrue(page.isFinishing());
	}

	@Test
	public void loginSuccessAndAreaSelectionAnswerTheirResults() {
		WebViewActivity page = open("glApp/login.do");
		// The token in the link is saved and the activity finishes with result 9997.
		link(page, Host.base() + "app/my.do?method=loginSucceed&accesstoken=t2");
		assertEquals("t2", LocalData.getAccesstoken(page));
		assertEquals(9997, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());

		page = open("app/my/toagree.do");
		// appSelectAreaOk=1 saves the unit id u7 and finishes with result 101.
		link(page, Host.base() + "app/my/selectArea.do?appSelectAreaOk=1&appUnitId=u7");
		assertEquals("u7", LocalData.getAppUnitId(page));
		assertEquals(101, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());
	}

	@Test
	public void loadErrorShowsItsMessageAndRetryLoadsThePageAgain() {
		WebViewActivity page = open("glApp/deal-check.do");
		WebView webView = webView(page);
		String url = Host.url(page);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Errors and messages pair by index: host lookup, timeout and connect each show the
		// network panel, hide the WebView and set their own message.
		int[] errors = { WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_CONNECT };
		int[] messages = { R.string.ERR_INTERNET_DISCONNECTED, R.string.ERR_CONNECTION_TIMED_OUT, R.string.ERR_INTERNET };
		for (int i = 0; i < errors.length; i++) {
			client.onReceivedError(webView, errors[i], "", url);
			assertEquals(View.VISIBLE, page.findViewById(R.id.network).getVisibility());
			assertEquals(View.GONE, webView.getVisibility());
			assertEquals(page.getString(messages[i]), text(page, R.id.descriptionContent));
		}
		// Loading another address first proves retry reloads the original address rather than the
		// last one loaded.
		webView.loadUrl("about:blank");
		tap(page.findViewById(R.id.retry));
		assertEquals(View.GONE, page.findViewById(R.id.network).getVisibility());
		assertEquals(url, Host.url(page));
	}

	@Test
	public void addOpensTheApplicationPageAndBackClosesAFinishRefreshPageWith101() {
		// On this saveOk page add opens my/sqykOne.htm for result, and back finishes with 101.
		WebViewActivity page = open("glApp/pledge-check/saveOk.do");
		tap(page.findViewById(R.id.add));
		IntentForResult add = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(Host.base() + "my/sqykOne.htm", add.intent.getStringExtra("url"));
		tap(page.findViewById(R.id.back));
		assertEquals(101, shadowOf(page).getResultCode());
		assertTrue(page.isFinishing());
	}

	/**
	 * Opens the chooser with toPage as the callback and clicks the given item (0 starts the
	 * camera, 1 the album, as the tests use them).
	 */
	private IntentForResult choose(WebViewActivity page, int option) {
		shadowOf(webView(page)).getWebChromeClient().onShowFileChooser(webView(page), toPage, null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		return shadowOf(page).getNextStartedActivityForResult();
	}

	@Test
	public void photoPickedFromTheAlbumIsHandedToThePage() throws Exception {
		// All three permissions granted up front, so the chooser offers its options without a
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		WebViewActivity page = open("glApp/pledge-check/add.do");
		IntentForResult pick = choose(page, 1);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// A temporary file's Uri is returned as the picked data and handed to the page unchanged.
		Uri photo = Uri.fromFile(File.createTempFile("photo", ".jpg"));
		shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		assertArrayEquals(new Uri[] { photo }, handed[0]);
	}

	@Test
	public void aPermissionDeniedAfterAGrantedOneLeadsToSettingsAndHandsThePageNothing() {
		// Only one permission is granted; the request that follows is answered with a grant then a
		// denial, which brings a settings dialog titled 权限提示 and a null for the page.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		WebViewActivity page = open("glApp/pledge-check/add.do");
		shadowOf(webView(page)).getWebChromeClient().onShowFileChooser(webView(page), toPage, null);
		page.onRequestPermissionsResult(1, shadowOf(page).getLastRequestedPermission().requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertEquals("权限提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(handed[0]);
	}

	@Test
	public void takenPhotoIsHandedToThePageAndACancelledPickHandsNothing() throws Exception {
		// External storage is marked mounted before the camera option is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		WebViewActivity page = open("glApp/pledge-check/add.do");
		IntentForResult camera = choose(page, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera intent names its output file; writing one byte there and returning RESULT_OK
		// with no data hands the page that file's Uri.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = new File(Initialization.getStoragePath(), output.getLastPathSegment());
		Files.write(photo.toPath(), new byte[] { 1 });
		shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertArrayEquals(new Uri[] { Uri.fromFile(photo) }, handed[0]);

		// A cancelled album pick hands null, replacing the photo handed before.
		IntentForResult pick = choose(page, 1);
		shadowOf(page).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertNull(handed[0]);
	}
}
