/*
 * Drives AdminMainActivity under Robolectric against the local stub backend that Host.start sets
 * up before each test. Link taps are simulated by calling the page WebView's client directly. The
 * main looper is idled after clicks and results, so posted work such as fragment swaps and Global
 * callbacks runs before the asserts. Version tests first make Global fetch a chosen version
 * answer, then start the activity and follow its dialogs. Host.start resets Global's static
 * fields, so each test sets the ones it needs.
 */
package com.obtalin.jsnccqjy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtalin.jsnccqjy.common.Configuration;
import com.obtalin.jsnccqjy.common.LocalData;
import com.obtalin.jsnccqjy.core.request.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** AdminMainActivity: tabs, login results, app update, exit. */
@RunWith(RobolectricTestRunner.class)
public class AdminMainActivityTest {
	/**
	 * Robolectric's application, used as the Context for LocalData and Global.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Waits for any queued Global request, clears stub answers, hits, session statics, titles
		// and the request cache, and points the base URL at the stub server.
		Host.start();
	}

	/** As WelcomeActivity and LoginActivity start it: with no "url" extra. */
	private AdminMainActivity start(Intent intent) {
		// setup() runs the lifecycle through resume, so the first page has already been loaded
		// when this returns.
		return Robolectric.buildActivity(AdminMainActivity.class, intent).setup().get();
	}

	private static int visibility(AdminMainActivity admin, int id) {
		return admin.findViewById(id).getVisibility();
	}

	private static void link(AdminMainActivity admin, String url) {
		WebView page = Host.webView(admin.getWindow().getDecorView());
		// Calls the client the activity installed, as a tap on that URL would, with no real
		// navigation.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
	}

	@Test
	public void eachTabLoadsItsPageWithTheToken() {
		Global.ACCESSTOKEN = "t1";
		AdminMainActivity admin = start(new Intent().putExtra("url", "page"));
		// The token goes into every page URL; for example, "t1" gives "...?accesstoken=t1".
		assertEquals(Host.base() + "glApp/page-home.do?accesstoken=t1", Host.url(admin));
		assertEquals(View.VISIBLE, visibility(admin, R.id.bottom_tab));
		// The title bar is hidden on home and appears once a tab is chosen.
		assertEquals(View.GONE, visibility(admin, R.id.top));

		int[] tabs = { R.id.dealmanage, R.id.pledgemanage, R.id.dealquery, R.id.my };
		int[] titles = { R.string.dealmanage, R.string.pledgemanage, R.string.dealquery, R.string.my };
		String[] pages = { "glApp/deal-check.do", "glApp/pledge-check/pledgeQuery.do", "glApp/deal-synth.do", "glApp/my/index.do" };
		// Each pass clicks a tab, idles the looper so the fragment swap runs, then checks that
		// tab's page, its title string and the visible top bar.
		for (int i = 0; i < tabs.length; i++) {
			admin.findViewById(tabs[i]).performClick();
			shadowOf(getMainLooper()).idle();
			assertEquals(Host.base() + pages[i] + "?accesstoken=t1", Host.url(admin));
			assertEquals(admin.getString(titles[i]), ((TextView) admin.findViewById(R.id.topTitle)).getText().toString());
			assertEquals(View.VISIBLE, visibility(admin, R.id.top));
		}
	}

	@Test
	public void withoutATokenHomeLoadsByAccountWithTheTabsHidden() {
		// Started with no extra, the activity clears the token ("old" here) and loads home by
		// account instead, with the tabs hidden.
		Global.ACCESSTOKEN = "old";
		Global.ACCOUNT = "a1";
		AdminMainActivity admin = start(new Intent());
		assertEquals("", Global.ACCESSTOKEN);
		assertEquals(Host.base() + "glApp/page-home.do?account=a1", Host.url(admin));
		assertEquals(View.GONE, visibility(admin, R.id.bottom_tab));
	}

	@Test
	public void loginSucceededOnAPageScreenShowsTheTabs() {
		AdminMainActivity admin = start(new Intent());
		// A loginSucceed link carries the new token and account in its query, and the activity
		// opens it in a WebViewActivity for a result.
		link(admin, Host.base() + "glApp/my.do?method=loginSucceed&accesstoken=t9&account=a9");
		ShadowActivity.IntentForResult opened = shadowOf(admin).getNextStartedActivityForResult();
		// Building that activity from the captured intent shows that it finishes at once with a
		// result.
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, opened.intent).setup().get();
		assertTrue(page.isFinishing());
		// Feeding the result code and intent back to the admin screen completes the login round
		// trip.
		shadowOf(admin).receiveResult(opened.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		shadowOf(getMainLooper()).idle();

		// The token from the link is saved through LocalData, and the account is set on Global.
		// Home then reloads with "t9" and the tabs shown.
		assertEquals("t9", LocalData.getAccesstoken(app));
		assertEquals("a9", Global.ACCOUNT);
		assertEquals(View.VISIBLE, visibility(admin, R.id.bottom_tab));
		assertEquals(Host.base() + "glApp/page-home.do?accesstoken=t9", Host.url(admin));
	}

	@Test
	public void tabPageResultsAndLoginErrorReloadHomeAndSelectUserflagLeavesToLogin() {
		Global.ACCESSTOKEN = "t1";
		AdminMainActivity admin = start(new Intent().putExtra("url", "page"));
		// loginError hides the tabs and reloads home with the current token.
		link(admin, Host.base() + "glApp/my.do?method=loginError");
		shadowOf(getMainLooper()).idle();
		assertEquals(View.GONE, visibility(admin, R.id.bottom_tab));
		assertEquals(Host.base() + "glApp/page-home.do?accesstoken=t1", Host.url(admin));

		admin.findViewById(R.id.dealmanage).performClick();
		shadowOf(getMainLooper()).idle();
		// A link from the deal manage tab opens a WebViewActivity. A BACK_REFRESH result reloads
		// that tab's WebView once. Result code 9996 then brings back home with the top bar hidden.
		link(admin, Host.base() + "glApp/deal-check/detail.do");
		Intent opened = shadowOf(admin).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
		shadowOf(admin).receiveResult(opened, Configuration.BACK_REFRESH, new Intent());
		assertEquals(1, shadowOf(Host.webView(admin.getWindow().getDecorView())).getReloadInvocations());
		shadowOf(admin).receiveResult(opened, 9996, new Intent());
		shadowOf(getMainLooper()).idle();
		assertEquals(View.GONE, visibility(admin, R.id.top));
		assertEquals(Host.base() + "glApp/page-home.do?accesstoken=t1", Host.url(admin));

		// selectUserflag finishes this screen and starts LoginActivity.
		link(admin, Host.base() + "glApp/my.do?method=selectUserflag");
		assertTrue(admin.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(admin).getNextStartedActivity().getComponent().getClassName());
	}

	private void backendVersion(String version, String publishtime) {
		// Makes the stub answer the version request with the given version and publishtime, and
		// runs Global.init so that answer is fetched.
		Host.answer("app/updateversion.do", 200, "{\"code\":0,\"data\":{\"version\":\"" + version + "\",\"publishtime\":\""
				+ publishtime + "\",\"downloadurl\":\"" + Host.base() + "app/jsnccqjy.apk\"}}");
		Global.instance().init(app, null);
		// The wait ends only when the parsed publishtime matches, so a response left from an
		// earlier call cannot satisfy it. The callback passed above is null, which is why this
		// polls instead.
		assertTrue(Host.runUntil(0, () -> Global.instance().getUpdateversionResponse() != null
				&& publishtime.equals(Global.instance().getUpdateversionResponse().getData().getPublishtime())));
	}

	@Test
	public void newerVersionIsDownloadedOnceStorageIsAllowedAndAnApkThatFailsTheSignatureCheckIsDeleted() {
		// A publishtime unique to this run, so no response held from another test can match it.
		String publishtime = "p" + System.nanoTime();
		backendVersion("1.0.1", publishtime);
		// The saved publishtime "p0" differs from the backend's. On start, the new one is saved
		// and the titles are requested again, as the next two asserts check.
		Global.VERSION = "p0";
		String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AdminMainActivity admin = start(new Intent());
		assertEquals(publishtime, LocalData.getVersion(app));
		assertTrue(Host.runUntil(0, () -> Global.instance().getTitleResponse() != null));

		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到新版本", shadowOf(update).getMessage().toString());
		// Accepting the update opens the progress dialog and asks for both storage permissions
		// through the system request activity.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		Dialog download = ShadowDialog.getLatestDialog();
		ProgressBar progress = (ProgressBar) download.findViewById(R.id.updateProgressBar);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(admin).getNextStartedActivity().getAction());
		// With one of the two denied, a permission hint dialog appears, and the download dialog
		// stays open waiting.
		admin.onRequestPermissionsResult(1, storage, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertEquals("权限提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(download.isShowing());
		// Granting both in the shadow application and reporting success starts the download. The
		// wait ends when the dialog closes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
		admin.onRequestPermissionsResult(1, storage, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertTrue(Host.runUntil(0, () -> !download.isShowing()));

		// The APK is fetched from the downloadurl in the version answer and progress reaches 100.
		// The stub file then fails the signature check, so the download directory is left empty
		// and no install activity is started.
		assertTrue(Host.hits.contains("/nccqjy/app/jsnccqjy.apk"));
		assertEquals(100, progress.getProgress());
		assertEquals(0, new File(Environment.getExternalStorageDirectory(), "download").list().length);
		assertNull(shadowOf(admin).getNextStartedActivity());
	}

	@Test
	public void sameOrOlderVersionShowsNoDialogAndSamePublishTimeKeepsTheTitles() {
		// Same publishtime as saved ("p1"), and a title table is already held.
		backendVersion("1.0.0", "p1");
		Global.VERSION = "p1";
		Global.instance().setTitleResponse(new com.obtalin.jsnccqjy.model.response.TitleRes());
		// Cleared after backendVersion, so only requests made from this start on are counted.
		Host.hits.clear();
		start(new Intent());
		Global.instance().init(app, null); // queued after any title request
		// Because Global runs requests one at a time in order, once this init's version request is
		// seen, any title request from the start would already be in hits.
		assertTrue(Host.runUntil(0, () -> Host.hits.contains("/nccqjy/app/updateversion.do")));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Nothing is saved when the publishtime is unchanged, so LocalData's version stays "".
		assertEquals("", LocalData.getVersion(app));
		assertFalse(Host.hits.contains("/nccqjy/app/title.do"));

		// An older version, again with a matching publishtime, also shows no dialog.
		backendVersion("0.9.10", "p2");
		Global.VERSION = "p2";
		start(new Intent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void firstBackPressOnlyWarns() {
		AdminMainActivity admin = start(new Intent());
		// The first back press is consumed (true) and only shows the toast.
		assertTrue(admin.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(admin.isFinishing());
	}
}
