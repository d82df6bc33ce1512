package jp.valdefen.enzbowl;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;

import gameapi.GameApiServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The program's start: Android's part under Robolectric, Unity's part played here by calling the plugin's static
 * methods as Unity's scripts would. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	int seen;
	AlertDialog last;

	void show(String step)
	{
		System.out.println("== " + step);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog != last)
			System.out.println("  dialog: [" + shadowOf(dialog).getTitle() + "] " + shadowOf(dialog).getMessage());
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity").subList(seen, ShadowLog.getLogsForTag("Unity").size()))
			System.out.println("  to Unity: " + item.msg);
		last = dialog;
		seen = ShadowLog.getLogsForTag("Unity").size();
	}

	@Test
	public void run() throws Exception
	{
		GameApiServer server = new GameApiServer();
		System.setProperty("kuma.api.url", server.url());
		ZbowlActivity activity = Robolectric.buildActivity(ZbowlActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("enzbowl://jp.valdefen.enzbowl/ktbapp"))).setup().get();
		show("launched from the /ktbapp link; reward enabled: " + RewardHelper.getInterstitialRewardEnable());

		String code = KumaApiHelper.RequestInviteCreate();
		show("RequestInviteCreate -> " + code);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		Map<String, ?> owner = new HashMap<String, Object>(prefs.getAll());
		prefs.edit().clear().commit(); // a friend's device
		KumaApiHelper.StartInviteInput();
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		show("StartInviteInput");
		((EditText) shadowOf(input).getView()).setText(code);
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		show("friend entered " + code);

		SharedPreferences.Editor editor = prefs.edit().clear(); // back to the owner's device
		for (Map.Entry<String, ?> e : owner.entrySet()) editor.putString(e.getKey(), (String) e.getValue());
		editor.commit();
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
