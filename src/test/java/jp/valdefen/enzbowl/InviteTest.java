/*
 * Robolectric tests of the invite flow: each test starts a fresh GameApiServer, puts its URL in
 * the kuma.api.url property and launches ZbowlActivity, then stops the server and clears the
 * property. Two players on one device are played by swapping the default SharedPreferences with
 * switchPlayer, and outcomes are read from the latest dialog and the Unity messages.
 */
package jp.valdefen.enzbowl;

import static jp.valdefen.enzbowl.ZbowlActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import gameapi.GameApiServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InviteTest
{
	GameApiServer server;
	ZbowlActivity activity;

	@Before
	public void start() throws Exception
	{
		server = new GameApiServer();
		// Set before launch, so the value is in place when onCreate calls KumaApiHelper.init.
		System.setProperty("kuma.api.url", server.url());
		activity = launch(null);
	}

	@After
	public void stop()
	{
		server.stop();
		System.clearProperty("kuma.api.url");
	}

	SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	/** Another player on this machine: the saved settings are swapped for the given ones. */
	static Map<String, ?> switchPlayer(SharedPreferences prefs, Map<String, ?> settings)
	{
		// A copy is taken before clear(), so the caller can put the earlier player back with a
		// second call.
		Map<String, ?> old = new HashMap<String, Object>(prefs.getAll());
		SharedPreferences.Editor editor = prefs.edit().clear();
		// Each value is cast to String, so settings holding an int or other type throw
		// ClassCastException here.
		for (Map.Entry<String, ?> e : settings.entrySet()) editor.putString(e.getKey(), (String) e.getValue());
		editor.commit();
		return old;
	}

	/** OK on the input dialog: its request runs off the UI thread, so the answer comes after the tap's task. */
	static void submit(AlertDialog input) throws InterruptedException
	{
		// Threads alive before the tap are recorded, so that only the ones started since are
		// joined.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs a single main-looper task rather than draining the queue; the assertion then checks
		// no other dialog has replaced the input one.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertSame(input, dialog());
		// Each new thread gets up to 10 seconds; one still running after that is not waited for
		// further.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t)) t.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	String message()
	{
		return shadowOf(dialog()).getMessage().toString();
	}

	@Test
	public void inviteCodeIsCreatedSavedAndMailed()
	{
		String code = KumaApiHelper.RequestInviteCreate();
		assertNotNull(code);
		assertEquals(code, ((EditText) shadowOf(dialog()).getView()).getText().toString());
		click(dialog());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.invite_mail_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(code));

		// With the server down, the next call can only give the same code if it comes back without
		// a request.
		server.stop();
		assertEquals(code, KumaApiHelper.RequestInviteCreate());
	}

	@Test
	public void friendEntersInviteCode() throws InterruptedException
	{
		String code = KumaApiHelper.RequestInviteCreate();
		// The server hands out codes from 100000 to 999999, so 000000 is never known and must give
		// the input error with nothing sent to Unity.
		KumaApiHelper.RequestInviteInput("000000");
		assertEquals(activity.getString(R.string.invite_input_error), message());
		assertEquals(new ArrayList<String>(), unity());

		switchPlayer(prefs(), new HashMap<String, Object>());
		KumaApiHelper.StartInviteInput();
		AlertDialog input = dialog();
		// OK with the field still empty must leave this dialog as the latest one.
		click(input);
		assertSame(input, dialog());
		((EditText) shadowOf(input).getView()).setText(code);
		submit(input);
		assertEquals(activity.getString(R.string.invite_complete), message());
		assertEquals(List.of("ItemShop.InvitationSucceed(OK)"), unity());

		KumaApiHelper.RequestInviteInput(code);
		assertEquals(activity.getString(R.string.invite_input_error_already), message());
	}

	@Test
	public void serverErrorsEndTheRequests()
	{
		System.setProperty("kuma.api.url", server.url() + "missing/"); // the stand-in answers 404 here
		KumaApiHelper.init(activity);
		assertNull(KumaApiHelper.RequestInviteCreate());
		assertFalse(KumaApiHelper.RequestInviteInput("123456"));
	}

	@Test
	public void ownerHearsOfNewRewardsOnce()
	{
		String code = KumaApiHelper.RequestInviteCreate();
		Map<String, ?> owner = switchPlayer(prefs(), new HashMap<String, Object>());
		KumaApiHelper.RequestInviteInput(code);
		switchPlayer(prefs(), owner);

		// The server reports a count of 1 against 0 saved, so InvitationOwnerSucceed(1) is sent
		// and 1 saved; the second check finds nothing new and sends nothing.
		KumaApiHelper.CheckInviteOwnerStatus();
		assertEquals(List.of("ItemShop.InvitationSucceed(OK)", "ItemShop.InvitationOwnerSucceed(1)"), unity());
		assertEquals(1, prefs().getInt(KumaApiHelper.SETTING_KEY_INVITE_COUNT, 0));
		KumaApiHelper.CheckInviteOwnerStatus();
		assertEquals(2, unity().size());
	}
}
