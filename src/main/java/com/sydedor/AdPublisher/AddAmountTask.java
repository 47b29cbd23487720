/*
 * Sends the pending add amount to the server's addAmount endpoint on a background thread; if
 * handleAddResponse rejects the answer, the add notifier's failure callback fires from that
 * thread.
 */
package com.sydedor.AdPublisher;

import android.os.AsyncTask;

/**
 * 异步增加金额，结果通过增加金额回调返回
 */
class AddAmountTask extends AsyncTask<Void, Void, Void> {
	private final AdPublisherConnect connect;

	AddAmountTask(AdPublisherConnect connect) {
		this.connect = connect;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String response = AdPublisherConnect.httpHelper.sendRequest(
				"http://ws1.sdkserver.example/addAmount?",
				connect.requestParams + "amount=" + connect.addAmount);
		if (!AdPublisherConnect.handleAddResponse(response)) {
			AdPublisherConnect.addListener.GetAddResponseFailed("无法增加金额");
		}
		return null;
	}
}
