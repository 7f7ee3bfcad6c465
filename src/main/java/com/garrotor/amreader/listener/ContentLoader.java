/*
 * Loads content for an API request and reports it through a RequestResult.
 */
package com.garrotor.amreader.listener;

import com.garrotor.amreader.executor.ApiRequest;
import com.garrotor.amreader.executor.RequestResult;

public interface ContentLoader {
    public void loadContent(ApiRequest apiRequest, RequestResult requestResult);
}
