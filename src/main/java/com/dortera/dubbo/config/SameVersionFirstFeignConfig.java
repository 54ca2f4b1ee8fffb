/*
 * Registers the Feign interceptor that forwards the route version, but only when Feign's
 * RequestInterceptor class is present and wukong.loadbalancer.same-version-first.enabled is
 * exactly "true".
 */
package com.dortera.dubbo.config;

import com.dortera.dubbo.interceptor.SameVersionFirstFeignRequestInterceptor;

import feign.RequestInterceptor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;

/**
 * Feign请求拦截器
 */
@ConditionalOnClass(RequestInterceptor.class)
@ConditionalOnProperty(name="wukong.loadbalancer.same-version-first.enabled",havingValue = "true")
public class SameVersionFirstFeignConfig {

    @Bean
    RequestInterceptor SameVersionFirstFeignRequestInterceptor(){
        // The interceptor holds no state, so one instance serves all Feign clients.
        return new SameVersionFirstFeignRequestInterceptor();
    }
}
