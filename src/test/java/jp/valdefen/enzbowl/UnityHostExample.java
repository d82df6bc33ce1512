/*
 * Plays one whole session in a single test and prints each step: launch from the /ktbapp link, an
 * invite code made by the owner and entered on a friend's settings, the owner's status check, then
 * the ranking, message, install-check and reward calls. After each call show prints the step, any
 * dialog not printed before and the Unity messages not yet printed, keeping its place across calls
 * in seen and last. The server is started and its URL set before launch, and stopped at the end.
 */
package jp.valdefen.enzbowl;

import static jp.valdefen.enzbowl.InviteTest.submit;
import static jp.valdefen.enzbowl.InviteTest.switchPlayer;
import static jp.valdefen.enzbowl.ZbowlActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import gameapi.GameApiServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start: Android's part under Robolectric, Unity's part played here by calling the plugin's static
 * methods as Unity's scripts would. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	int seen;
	/**
	 * Latest dialog as of the previous show call; a dialog equal to it is not printed again.
	 */
	AlertDialog last;

	void show(String step)
	{
		System.out.println("== " + step);
		AlertDialog dialog = dialog();
		if (dialog != null && dialog != last)
			System.out.println("  dialog: [" + shadowOf(dialog).getTitle() + "] " + shadowOf(dialog).getMessage());
		List<String> sent = unity();
		// Prints only messages past seen: with seen 1 and three sent, items 1 and 2 are printed.
		for (String message : sent.subList(seen, sent.size())) System.out.println("  to Unity: " + message);
		last = dialog;
		seen = sent.size();
	}

	@Test
	public void run() throws Exception
	{
		GameApiServer server = new GameApiServer();
		System.setProperty("kuma.api.url", server.url());
		ZbowlActivity activity = launch(link("enzbowl://jp.valdefen.enzbowl/ktbapp"));
		show("launched from the /ktbapp link; reward enabled: " + RewardHelper.getInterstitialRewardEnable());

		String code = KumaApiHelper.RequestInviteCreate();
		show("RequestInviteCreate -> " + code);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Keeps the owner's settings, returned by switchPlayer, for the switch back.
		Map<String, ?> owner = switchPlayer(prefs, new HashMap<String, Object>()); // a friend's device
		KumaApiHelper.StartInviteInput();
		AlertDialog input = dialog();
		show("StartInviteInput");
		((EditText) shadowOf(input).getView()).setText(code);
		submit(input);
		show("friend entered " + code);

		switchPlayer(prefs, owner); // back to the owner's device
		KumaApiHelper.CheckInviteOwnerStatus();
		show("CheckInviteOwnerStatus on the owner's device");
		KumaApiHelper.getUniqueIdOnUnity();
		show("getUniqueIdOnUnity");
		KumaApiHelper.ShowRankingInputDialog();
		show("ShowRankingInputDialog");
		KumaApiHelper.ShowRankingDialog();
		show("ShowRankingDialog");
		KumaApiHelper.ShowMessage("Zombie Bowl", "Strike!", "OK");
		show("ShowMessage");
		show("checkInstallKumaHome -> " + KumaInstallChecker.checkInstallKumaHome());
		RewardHelper.setInterstitialRewardEnable(false);
		show("reward received; enabled now: " + RewardHelper.getInterstitialRewardEnable());
		server.stop();
	}
}
