package com.sydedor.AdPublisher;

/**
 * 增加金额回调接口
 */
public interface AddNotifier {
	/** 增加成功：货币名称及服务器返回的金额 */
	public void GetAddResponse(String currencyName, float amount);

	/** 增加失败：服务器的错误信息 */
	public void GetAddResponseFailed(String error);
}
