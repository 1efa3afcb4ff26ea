/*
 * Checks the start-up screens under Robolectric, driving the main looper by hand to pass timers:
 * the welcome screen's agreement dialog and timed hand-off, the user-type choice screen, and the
 * ordinary user's web home. State flows through LocalData and the Global statics, which each test
 * sets before building the activity that reads them. Host.start runs before every test, and
 * Host.base gives the root that the expected page addresses are built on.
 */
package com.obtalin.jsnccqjy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.obtalin.jsnccqjy.common.Configuration;
import com.obtalin.jsnccqjy.common.LocalData;
import com.obtalin.jsnccqjy.core.request.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** WelcomeActivity, LoginActivity and VipMainActivity: agreement, user type, the ordinary user's home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Robolectric's application, the context every LocalData read and write here goes through.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void firstStartShowsTheAgreementAndAcceptingOpensTheUsersMainScreen() {
		// With no acceptance saved the agreement dialog appears; flag 2 is the one that later
		// leads to AdminMainActivity.
		LocalData.saveUserFlag(app, 2);
		LocalData.saveAccount(app, "a1");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Dialog agreement = ShadowDialog.getLatestDialog();
		assertTrue(agreement.isShowing());
		assertEquals(Host.base() + "app/my/toagree.do",
				shadowOf(Host.webView(agreement.getWindow().getDecorView())).getLastLoadedUrl());
		// Five seconds pass with no screen started, so the hand-off waits while the agreement is
		// unaccepted.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(welcome).peekNextStartedActivity());

		// Accepting saves 1, copies the saved account into Global.ACCOUNT, and a second later the
		// admin home opens with account=a1 in its address.
		agreement.findViewById(R.id.accept_use).performClick();
		assertEquals(1, LocalData.getIsAccept(app));
		assertEquals("a1", Global.ACCOUNT);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		AdminMainActivity admin = Host.next(welcome);
		assertEquals(Host.base() + "glApp/page-home.do?account=a1", Host.url(admin));
	}

	@Test
	public void savedUserTypeChoosesTheScreenAfterTheSplash() {
		// Acceptance is already saved, so no dialog blocks the timed hand-off.
		LocalData.saveIsAccept(app, 1);
		Class<?>[] screens = { LoginActivity.class, VipMainActivity.class, AdminMainActivity.class };
		for (int userflag = 0; userflag < 3; userflag++) {
			LocalData.saveUserFlag(app, userflag);
			WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			// Nothing at 2900 ms but a started screen at 3000 ms places the delay in between; flag
			// 1, for example, leads to VipMainActivity with userflag extra 1.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
			assertNull(shadowOf(welcome).peekNextStartedActivity());
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(welcome).getNextStartedActivity();
			assertEquals(screens[userflag].getName(), next.getComponent().getClassName());
			assertEquals(userflag, next.getIntExtra("userflag", -1));
			assertTrue(welcome.isFinishing());
		}
	}

	@Test
	public void chosenUserTypeIsSavedAndItsMainScreenOpens() {
		// Buttons and screens pair by index, and the saved flag is index + 1: vipUser gives 1,
		// adminUser gives 2.
		int[] buttons = { R.id.vipUser, R.id.adminUser };
		Class<?>[] screens = { VipMainActivity.class, AdminMainActivity.class };
		for (int i = 0; i < 2; i++) {
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			login.findViewById(buttons[i]).performClick();
			assertEquals(i + 1, LocalData.getUserFlag(app));
			Intent next = shadowOf(login).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(i + 1, next.getIntExtra("userflag", -1));
			assertTrue(login.isFinishing());
		}
	}

	@Test
	public void ordinaryUsersHomeReloadsOnLoginErrorAndLoginSuccessAndLeavesToChooseTheUserType() {
		// The home address is built from this token when the activity is created.
		Global.ACCESSTOKEN = "t1";
		VipMainActivity vip = Robolectric.buildActivity(VipMainActivity.class).setup().get();
		String home = Host.base() + "app/page-home.do?accesstoken=t1";
		assertEquals(home, Host.url(vip));

		WebView page = Host.webView(vip.getWindow().getDecorView());
		// The loginError link replaces the WebView with a new instance that loads the same home
		// address.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, Host.base() + "app/my.do?method=loginError");
		shadowOf(getMainLooper()).idle();
		WebView reloaded = Host.webView(vip.getWindow().getDecorView());
		assertNotSame(page, reloaded);
		assertEquals(home, shadowOf(reloaded).getLastLoadedUrl());

		// The detail link starts another activity; its intent is reused to deliver LOGIN_SUCCEED
		// back.
		shadowOf(reloaded).getWebViewClient().shouldOverrideUrlLoading(reloaded, Host.base() + "app/page-detail.do");
		Intent opened = shadowOf(vip).getNextStartedActivity();
		// Changed before the result arrives, so the reload shows the home address is rebuilt from
		// the current token: t2.
		Global.ACCESSTOKEN = "t2";
		shadowOf(vip).receiveResult(opened, Configuration.LOGIN_SUCCEED, new Intent());
		shadowOf(getMainLooper()).idle();
		reloaded = Host.webView(vip.getWindow().getDecorView());
		assertEquals(Host.base() + "app/page-home.do?accesstoken=t2", shadowOf(reloaded).getLastLoadedUrl());

		// selectUserflag finishes the home and opens LoginActivity.
		shadowOf(reloaded).getWebViewClient().shouldOverrideUrlLoading(reloaded, Host.base() + "app/my.do?method=selectUserflag");
		assertTrue(vip.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(vip).getNextStartedActivity().getComponent().getClassName());
	}
}
