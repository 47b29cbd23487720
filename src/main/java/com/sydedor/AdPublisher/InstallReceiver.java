/*
 * Waits for a package-added broadcast naming one target package. When it arrives, it launches that
 * app if it has a launcher entry, sends the stored parameters to an install-report endpoint, and
 * unregisters itself. Because the constructor takes arguments, the receiver must be registered at
 * runtime, and the finally block removes it after the first matching install.
 */
package com.sydedor.AdPublisher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 目标应用安装后，启动它并上报
 */
public class InstallReceiver extends BroadcastReceiver {
	private String targetPackage = "";
  private String installParams = "";

  public InstallReceiver(String params,String targetPackage) {
    this.installParams = params;
    this.targetPackage = targetPackage;
  }
  @Override
  public void onReceive(final Context context, Intent intent) {
    if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
      // The data string has the form "package:<name>"; dropping the 8-character scheme prefix
      // leaves the package name.
      final String packageName = intent.getDataString().substring(8);
      // The match ignores case. Other installs are ignored and the receiver stays registered.
      if (packageName.equalsIgnoreCase(targetPackage)) {
        try {
          Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
          if (launchIntent != null) {
            context.startActivity(launchIntent);
          }
          // A failed report is caught here so it cannot skip the unregister, which runs in any
          // case.
          try {
            new HttpHelper().sendRequest("http://ws1.sdkserver.example/installReceive?", this.installParams);
          } catch (Exception e) {
            DebugLog.error("AdPublisherInstallReceiver", e.getMessage());
          }
        } catch (Exception e) {
        	DebugLog.error("AdPublisherInstallReceiver", e.getMessage());
        } finally {
        	context.unregisterReceiver(this);
        } 
      }
    }
  }
}
