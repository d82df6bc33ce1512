/*
 * Detects, opens, or shows the store page for one fixed companion package, using a Context that
 * Init must supply first. While that context is null, the launch methods do nothing and
 * checkInstallKumaHome returns false.
 */
package jp.valdefen.enzbowl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.util.List;

public class KumaInstallChecker
{
	//　ハードコード
	private static final String ktbPackageName = "jp.valdefen.ktbnews";
	private static final String ktbActivityName = "jp.valdefen.ktbnews.KtbNewsTabActivity";
	private static   Context context;
	
	static public void Init(Context cont){
		context = cont;
	}
	
	static public boolean checkInstallKumaHome()
	{
		boolean isInstall = false;
		if (context != null) {
			final List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
			
			for(ApplicationInfo info : apps)
			{
				// Apps flagged as system apps are skipped, so a preinstalled system copy of the
				// package reports false.
				if((info.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) continue;	//システムアプリは除外
				if(ktbPackageName.equals(info.packageName))
				{
					isInstall = true;
					break;
				}
			}
			// Logged at error level whatever the result.
			Log.e("KumaInstallChecker", "Has KtBHome App = " + isInstall);
		}
		return isInstall;
	}
	static public void launchKumaHomeApp()
	{
		if (context != null) {
			Intent intent = new Intent();
			// Targets the companion's activity by explicit class name; if the package is absent,
			// startActivity throws ActivityNotFoundException, which is not caught here.
			intent.setClassName(ktbPackageName,ktbActivityName );
			context.startActivity(intent);
		}
		
	}
	static public void  launchKumaHomeMarket()
	{
		if (context != null) {
			String url = "market://details?id=" + ktbPackageName;
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(browserIntent);
		}
		
	}
	
}
