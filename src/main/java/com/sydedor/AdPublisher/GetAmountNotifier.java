package com.sydedor.AdPublisher;

/**
 * 取得积分回调接口
 */
public interface GetAmountNotifier {
	/** 取得成功：货币名称及当前总积分 */
	public void GetAmountResponse(String currencyName, float amount);

	/** 取得失败 */
	public void GetAmountResponseFailed(String error);
}
