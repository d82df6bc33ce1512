/*
 * Hands this activity to KumaApiHelper, KumaInstallChecker and RewardHelper on creation, then runs
 * RewardHelper's interstitial reward check after its init.
 */
package jp.valdefen.enzbowl;

import android.app.Activity;
import android.os.Bundle;

/**
 * 起動Activity：各ヘルパーを初期化し、広告報酬を判定する
 */
public class ZbowlActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		KumaApiHelper.init(this);
		KumaInstallChecker.Init(this);
		RewardHelper.init(this, new Config());
		RewardHelper.checkInterstitialReward();
	}
}
