/*
 * Boots a Spring context through auto-configuration alone and checks that the same-version-first
 * property decides whether a Feign RequestInterceptor bean exists. When it exists, the interceptor
 * copies the Dubbo RpcContext route-version attachment onto the outgoing request headers. The
 * RpcContext is thread-bound, so it is removed after each test to keep an attachment from reaching
 * the next one.
 */
package com.dortera.dubbo.config;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.dubbo.rpc.RpcContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static com.dortera.dubbo.constant.VersionConstant.X_ROUTE_VERSION;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The Feign interceptor as Spring Boot's auto-configuration loads it.
 */
class SameVersionFirstFeignConfigTest {

    @EnableAutoConfiguration
    static class Application {
    }

    /**
     * Both tests use this key; leaving it unset and setting it to "false" are each expected to
     * register no interceptor.
     */
    private static final String ENABLED = "wukong.loadbalancer.same-version-first.enabled";

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(Application.class);

    @AfterEach
    void resetDubboContext() {
        RpcContext.removeContext();
    }

    @Test
    void carriesTheDubboContextVersionOntoFeignRequests() {
        runner.withPropertyValues(ENABLED + "=true").run(context -> {
            RequestInterceptor interceptor = context.getBean(RequestInterceptor.class);
            RequestTemplate template = new RequestTemplate();
            interceptor.apply(template);
            // With no attachment present, the interceptor must add no header at all, not even an
            // empty one.
            assertFalse(template.headers().containsKey(X_ROUTE_VERSION));

            RpcContext.getContext().setAttachment(X_ROUTE_VERSION, "v2");
            interceptor.apply(template);
            // Header values come back as a collection, so they are copied into a list to compare
            // against exactly one "v2"; the first apply added nothing, so only one value is
            // expected.
            assertEquals(Collections.singletonList("v2"), new ArrayList<>(template.headers().get(X_ROUTE_VERSION)));
        });
    }

    @Test
    void registersNoInterceptorUnlessEnabled() {
        runner.run(context -> assertThat(context).doesNotHaveBean(RequestInterceptor.class));
        runner.withPropertyValues(ENABLED + "=false")
                .run(context -> assertThat(context).doesNotHaveBean(RequestInterceptor.class));
    }
}
