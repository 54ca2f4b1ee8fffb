/*
 * Carries the route version across a Dubbo-to-Feign hop by copying the X-Route-Version attachment
 * of the current Dubbo RpcContext into an HTTP header on each outgoing Feign request.
 */
package com.dortera.dubbo.interceptor;

import com.dortera.dubbo.constant.VersionConstant;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.apache.dubbo.rpc.RpcContext;

/**
 * feign拦截器
 */
public class SameVersionFirstFeignRequestInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate requestTemplate) {
        // dubbo上下文中的版本
        String version = RpcContext.getContext().getAttachment(VersionConstant.X_ROUTE_VERSION);
        // With no attachment, the request goes out without the header.
        if (version != null) {
            // 设置应用版本指定请求头
            requestTemplate.header(VersionConstant.X_ROUTE_VERSION, version);
        }
    }

}
