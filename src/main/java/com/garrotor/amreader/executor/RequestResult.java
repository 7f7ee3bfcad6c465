package com.garrotor.amreader.executor;

/**
 * What an ApiRequest hands its listeners: the action, the parsed data, how it ended and, for issue
 * requests, the issue id.
 */
public class RequestResult {

	private final RequestAction action;
	private final Object data;
	private final ResultCode resultCode;
	private final String id;

	public RequestResult(RequestAction action, Object data, ResultCode resultCode) {
		this(action, data, resultCode, null);
	}

	public RequestResult(RequestAction action, Object data, ResultCode resultCode, String id) {
		this.action = action;
		this.data = data;
		this.resultCode = resultCode;
		this.id = id;
	}

	public RequestAction getAction() {
		return action;
	}

	public Object getData() {
		return data;
	}

	public ResultCode getResultCode() {
		return resultCode;
	}

	public String getId() {
		return id;
	}

	public boolean isSuccess() {
		return resultCode == ResultCode.Success;
	}
}
