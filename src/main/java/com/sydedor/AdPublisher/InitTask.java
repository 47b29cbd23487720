/*
 * Reports the app and device to the server's connect endpoint on a background thread; a rejected
 * or missing answer is only logged and no notifier is called.
 */
package com.sydedor.AdPublisher;

import android.os.AsyncTask;

/**
 * 初始化应用信息：向服务器报告应用与设备信息
 */
class InitTask extends AsyncTask<Void, Void, Void> {
	private final AdPublisherConnect connect;

	InitTask(AdPublisherConnect connect) {
		this.connect = connect;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String response = AdPublisherConnect.httpHelper.sendRequest(
				"http://ws1.sdkserver.example/connect?", connect.requestParams);
		if (!AdPublisherConnect.handleConnectResponse(response)) {
			DebugLog.error("InitTask", "连接服务器失败");
		}
		return null;
	}
}
