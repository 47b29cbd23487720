/*
 * Asks the getAmount endpoint for the current balance on a background thread, sending the shared
 * parameters unchanged; if handleGetAmountResponse rejects the answer, the amount notifier's
 * failure callback fires from that thread.
 */
package com.sydedor.AdPublisher;

import android.os.AsyncTask;

/**
 * 异步取得当前总积分，结果通过取得积分回调返回
 */
class GetAmountTask extends AsyncTask<Void, Void, Void> {
	private final AdPublisherConnect connect;

	GetAmountTask(AdPublisherConnect connect) {
		this.connect = connect;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String response = AdPublisherConnect.httpHelper.sendRequest(
				"http://ws1.sdkserver.example/getAmount?", connect.requestParams);
		if (!AdPublisherConnect.handleGetAmountResponse(response)) {
			AdPublisherConnect.amountListener.GetAmountResponseFailed("无法取得积分");
		}
		return null;
	}
}
