package com.obtalin.jsnccqjy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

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

/** WelcomeActivity and LoginActivity: agreement, routing by user type, choosing it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void firstStartShowsTheAgreementAndAcceptingOpensTheUsersMainScreen() {
		LocalData.saveUserFlag(app, 2);
		LocalData.saveAccount(app, "a1");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Dialog agreement = ShadowDialog.getLatestDialog();
		assertTrue(agreement.isShowing());
		assertEquals(Host.base() + "app/my/toagree.do",
				shadowOf(Host.webView(agreement.getWindow().getDecorView())).getLastLoadedUrl());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(welcome).peekNextStartedActivity());

		agreement.findViewById(R.id.accept_use).performClick();
		assertEquals(1, LocalData.getIsAccept(app));
		assertEquals("a1", Global.ACCOUNT);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		AdminMainActivity admin = Host.next(welcome);
		assertEquals(Host.base() + "glApp/page-home.do?account=a1", Host.url(admin));
	}
}
