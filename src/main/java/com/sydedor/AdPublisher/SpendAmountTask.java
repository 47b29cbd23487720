/*
 * Sends the pending spend amount to the spendAmount endpoint on a background thread; if
 * handleSpendResponse rejects the answer, the spend notifier's failure callback fires from that
 * thread with the fixed message below.
 */
package com.sydedor.AdPublisher;

import android.os.AsyncTask;

/**
 * 异步消费金额，结果通过消费回调返回
 */
class SpendAmountTask extends AsyncTask<Void, Void, Void> {
	private final AdPublisherConnect connect;

	SpendAmountTask(AdPublisherConnect connect) {
		this.connect = connect;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String response = AdPublisherConnect.httpHelper.sendRequest(
				"http://ws1.sdkserver.example/spendAmount?",
				connect.requestParams + "amount=" + connect.spendAmount);
		if (!AdPublisherConnect.handleSpendResponse(response)) {
			AdPublisherConnect.spendListener.GetSpendResponseFailed("无法消费金额");
		}
		return null;
	}
}
