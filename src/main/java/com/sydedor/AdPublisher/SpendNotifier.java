package com.sydedor.AdPublisher;

/**
 * 消费回调接口
 */
public interface SpendNotifier {
	/** 消费成功：货币名称及服务器返回的金额 */
	public void GetSpendResponse(String currencyName, float amount);

	/** 消费失败：服务器的错误信息 */
	public void GetSpendResponseFailed(String error);
}
