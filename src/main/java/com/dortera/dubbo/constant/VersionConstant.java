package com.dortera.dubbo.constant;

/**
 * 版本常量
 */
public class VersionConstant {

    //指定版本消费请求头
    public static final String X_ROUTE_VERSION = "X-Route-Version";

}
