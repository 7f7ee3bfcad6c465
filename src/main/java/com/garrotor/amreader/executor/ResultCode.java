package com.garrotor.amreader.executor;

/**
 * How a backend request ended.
 */
public enum ResultCode {
	Success, Failed, NetworkError, ServerError, HTTP_CREATED
}
