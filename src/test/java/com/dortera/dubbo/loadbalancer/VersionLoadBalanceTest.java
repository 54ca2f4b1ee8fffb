package com.dortera.dubbo.loadbalancer;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import nacos.NacosNamingServer;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.ExtensionLoader;
import org.apache.dubbo.config.spring.extension.SpringExtensionFactory;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcInvocation;
import org.apache.dubbo.rpc.cluster.LoadBalance;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static com.dortera.dubbo.constant.VersionConstant.X_ROUTE_VERSION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The balancer as Dubbo creates it, over provider instances kept by the Nacos stand-in.
 */
class VersionLoadBalanceTest {

    private static final String APPLICATION = "provider-app";
    private static HttpServer nacos;
    private static String serverAddr;
    /**
     * Created once in the static setup and shared by every test, so any client it caches also
     * lives across tests.
     */
    private static LoadBalance loadBalance;

    /**
     * Ports 20881 and 20880 equal the dubbo.protocols.dubbo.port metadata of the v2 instance and
     * the unversioned instance registered below.
     */
    private final Invoker<Object> v2 = invoker(20881, APPLICATION);
    private final Invoker<Object> baseline = invoker(20880, APPLICATION);

    @BeforeAll
    static void startNacosAndDubbo() throws Exception {
        nacos = NacosNamingServer.start(0);
        serverAddr = "127.0.0.1:" + nacos.getAddress().getPort();
        Properties properties = new Properties();
        properties.put("serverAddr", serverAddr);
        // The balancer's settings below name the same "gray" namespace, so it reads these
        // registrations.
        properties.put("namespace", "gray");
        NamingService naming = NacosFactory.createNamingService(properties);
        naming.registerInstance(APPLICATION, instance(8080, 20880, null));
        naming.registerInstance(APPLICATION, instance(8081, 20881, "v2"));
        // This service has only a v2 instance and no unversioned one, which sets up the
        // missing-baseline failure.
        naming.registerInstance("gray-only-app", instance(8082, 20882, "v2"));
        // A client built from the address alone registers in the default namespace, where only the
        // unversioned instance exists; the directly built balancer near the end of the header test
        // reads from there.
        NacosFactory.createNamingService(serverAddr).registerInstance(APPLICATION, instance(8080, 20880, null));

        Map<String, Object> settings = new HashMap<>();
        settings.put("spring.cloud.nacos.config.server-addr", serverAddr);
        settings.put("spring.cloud.nacos.config.namespace", "gray");
        GenericApplicationContext context = new GenericApplicationContext();
        // addFirst places these settings ahead of the context's other property sources.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("nacos", settings));
        context.refresh();
        SpringExtensionFactory.addApplicationContext(context);
        loadBalance = ExtensionLoader.getExtensionLoader(LoadBalance.class).getExtension("version");
    }

    @AfterAll
    static void stopNacos() {
        nacos.stop(0);
    }

    @AfterEach
    void resetContexts() {
        RpcContext.removeContext();
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void routesTheDubboContextVersionToItsProvider() {
        RpcContext.getContext().setAttachment(X_ROUTE_VERSION, "v2");
        assertSame(v2, select(v2, baseline));
    }

    @Test
    void takesTheHeaderVersionElseFallsBackToBaselineOrFails() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader(X_ROUTE_VERSION, "v2");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        assertSame(v2, select(v2, baseline));
        // A version read from the request header is also written into the RpcContext attachment.
        assertEquals("v2", RpcContext.getContext().getAttachment(X_ROUTE_VERSION));
        // Clears both contexts partway through, so the next selection runs with no version at all.
        resetContexts();

        assertSame(baseline, select(v2, baseline));
        // No v3 instance is registered, so this selection is expected to fall back to the
        // unversioned provider.
        RpcContext.getContext().setAttachment(X_ROUTE_VERSION, "v3");
        assertSame(baseline, select(v2, baseline));

        // unknown-app has no registrations in Nacos, so no baseline instance can be found.
        assertEquals("同版本优先筛选器:未找到基线版本实例", assertThrows(RuntimeException.class,
                () -> select(invoker(20880, "unknown-app"), invoker(20881, "unknown-app"))).getMessage());
        // The "v3" attachment is still set here; gray-only-app has no v3 instance and no
        // unversioned one, so this fails with the baseline message.
        assertEquals("同版本优先筛选器:未找到基线版本实例", assertThrows(RuntimeException.class,
                () -> select(invoker(20882, "gray-only-app"), invoker(20883, "gray-only-app"))).getMessage());
        // The baseline instance exists but its Dubbo port 20880 matches neither invoker (20882,
        // 20883), and this gives a different message.
        assertEquals("同版本优先筛选器:未找到dubbo服务提供者", assertThrows(RuntimeException.class,
                () -> select(invoker(20882, APPLICATION), invoker(20883, APPLICATION))).getMessage());

        // Built directly and given only a server address, with no namespace, so it reads the
        // default namespace. There the v2 request finds no v2 instance and returns the unversioned
        // invoker.
        VersionLoadBalance defaultNamespace = new VersionLoadBalance();
        defaultNamespace.setEnvironment(new MockEnvironment().withProperty(
                "spring.cloud.nacos.config.server-addr", serverAddr));
        RpcContext.getContext().setAttachment(X_ROUTE_VERSION, "v2");
        assertSame(baseline, defaultNamespace.select(Arrays.asList(v2, baseline), v2.getUrl(), new RpcInvocation()));
    }

    @Test
    void reusesOneNacosClientAcrossSelections() {
        // The first selection is made before counting, so the client it creates is already running
        // when the baseline count is taken.
        select(v2, baseline);
        long threads = nacosThreads();
        select(v2, baseline);
        select(v2, baseline);
        // An unchanged count means the later selections started no further naming client.
        assertEquals(threads, nacosThreads());
    }

    @SafeVarargs
    private static Invoker<Object> select(Invoker<Object>... invokers) {
        List<Invoker<Object>> list = Arrays.asList(invokers);
        return loadBalance.select(list, list.get(0).getUrl(), new RpcInvocation());
    }

    private static long nacosThreads() {
        // Threads named with "push.receiver" are used as a count of running Nacos naming clients.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().contains("push.receiver")).count();
    }

    @SuppressWarnings("unchecked")
    private static Invoker<Object> invoker(int port, String application) {
        Invoker<Object> invoker = mock(Invoker.class);
        when(invoker.getUrl()).thenReturn(URL.valueOf(
                "dubbo://127.0.0.1:" + port + "/com.example.DemoService?remote.application=" + application));
        return invoker;
    }

    private static Instance instance(int port, int dubboPort, String version) {
        Instance instance = new Instance();
        instance.setIp("127.0.0.1");
        instance.setPort(port);
        // The Dubbo port goes into metadata separately from the registration port (8080 to 8082),
        // so invokers are matched on this value.
        instance.getMetadata().put("dubbo.protocols.dubbo.port", String.valueOf(dubboPort));
        // A null version leaves the key out entirely, which marks the instance as the unversioned
        // baseline.
        if (version != null) {
            instance.getMetadata().put(X_ROUTE_VERSION, version);
        }
        return instance;
    }
}
