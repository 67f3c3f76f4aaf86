package com.branovel.data;

public class Credentials {

	public String code;
	public String secret;
	public String userId;
	public String token;
	public String sessionId;
	public String deviceId;
	
	/**
	 * Parameters run code, userId, secret, but the fields are declared code, secret, userId, so
	 * callers must follow the parameter order.
	 */
	public Credentials(String code, String userId, String secret, String token, String sessionId, String deviceId)
	{
		this.code = code;
		this.secret = secret;
		this.userId = userId;
		this.token = token;
		this.sessionId = sessionId;
		this.deviceId = deviceId;
	}
}
