/*
 * Chooses a Dubbo provider by version tag from Nacos instance metadata. On each selection,
 * doSelect reloads the Nacos address and namespace from the Spring Environment and lists the
 * remote application's instances through a cached NamingService. It takes the route version from
 * the RpcContext attachment or else the HTTP request header, and writes it back into the context.
 * Instances of that version, or else baseline instances with no version tag, become "ip:port"
 * strings. The first invoker whose address is in that list is returned. The cached client and its
 * settings are shared by all calls and change only inside the synchronized getNamingService.
 */
package com.dortera.dubbo.loadbalancer;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.dortera.dubbo.constant.VersionConstant;

import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.cluster.loadbalance.AbstractLoadBalance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class VersionLoadBalance extends AbstractLoadBalance {

    private static final Logger log = LoggerFactory.getLogger(VersionLoadBalance.class);
    /**
     * Set through setter injection; if it is never set, init logs an error and leaves serverAddr
     * and namespace unchanged.
     */
    private Environment environment;
    private String serverAddr;
    private String namespace;
    private NamingService namingService;
    /**
     * The settings that namingService was built with, kept so that a change in settings can be
     * detected.
     */
    private Properties namingProperties;

    /**
     * A URL parameter on each invoker that names the provider application; it is used as the Nacos
     * service name.
     */
    private static final String REMOTE_APPLICATION = "remote.application";
    /**
     * An instance metadata key that holds the Dubbo port, joined to the instance IP so it can be
     * matched against invoker addresses.
     */
    private final static String DUBBO_PORT="dubbo.protocols.dubbo.port";

    @Autowired
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }


    /**
     * Runs on every doSelect, so the values follow the current Environment; namespace falls back
     * to "" when unset.
     */
    public void init() {
        if (environment==null){
            log.error("Environment object is null");
            return;
        }
        this.serverAddr = environment.getProperty("spring.cloud.nacos.config.server-addr");
        this.namespace = environment.getProperty("spring.cloud.nacos.config.namespace", "");
    }

    /**
     * One NamingService for the Nacos settings in use: created when they first appear or change,
     * the one it replaces shut down.
     */
    private synchronized NamingService getNamingService(Properties properties) throws NacosException {
        // Properties compares entries, so a new object with the same serverAddr and namespace
        // reuses the client; on the first call namingProperties is null and a client is created.
        if (!properties.equals(namingProperties)) {
            NamingService previous = namingService;
            namingService = NacosFactory.createNamingService(properties);
            namingProperties = properties;
            if (previous != null) {
                // The old client is shut down only after the field points to its replacement.
                previous.shutDown();
            }
        }
        return namingService;
    }

    @Override
    protected <T> Invoker<T> doSelect(List<Invoker<T>> invokers, URL url, Invocation invocation) {
        init();
        //服务提供者为空,抛出异常
        if (invokers.isEmpty()) {
            throw new RuntimeException("同版本优先筛选器:未找到dubbo服务提供者");
        }
        //获取目标应用
        String application = invokers.get(0).getUrl().getParameter(REMOTE_APPLICATION);
        //建立服务连接
        Properties properties = new Properties();
        properties.put("serverAddr", serverAddr);
        properties.put("namespace", namespace);
        List<Instance> instances;
        try {
            instances = getNamingService(properties).getAllInstances(application);
        } catch (NacosException e) {
            log.error("Nacos获取实例信息失败:{}", e.getMessage());
            // If the Nacos lookup fails, the first invoker is returned without any version
            // filtering.
            return invokers.get(0);
        }
        //筛选
        //过滤指定版本和基线服务 exp:["ip:port","ip2:port2"]
        List<String> addrList = filterInstancesByVersion(instances, getRouteVersion());
        //未找到基线版本实例
        if (addrList == null || addrList.isEmpty()) throw new RuntimeException("同版本优先筛选器:未找到基线版本实例");
        //返回首个存在且匹配的服务
        return invokers.stream().filter(invoker -> addrList.contains(invoker.getUrl().getAddress())).findFirst()
                .orElseThrow(() -> new RuntimeException("同版本优先筛选器:未找到dubbo服务提供者"));
    }
    //计算需要调用的版本
    private String getRouteVersion() {
        // A Dubbo attachment takes priority over an HTTP header.
        String rpcVersion = RpcContext.getContext().getAttachment(VersionConstant.X_ROUTE_VERSION);
        log.info("同版本优先筛选器:dubbo上下文版本:{}", rpcVersion);
        //dubbo上下文未指定
        if (rpcVersion == null) {
            //获取http请求上下文
            HttpServletRequest request = null;
            RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
            if (requestAttributes != null) {
                // Request attributes exist only on a thread that Spring has bound to a request;
                // the cast expects a servlet request.
                request = ((ServletRequestAttributes) requestAttributes).getRequest();
            }
            //指定请求版本
            if (request != null) {
                String headerVersion = request.getHeader(VersionConstant.X_ROUTE_VERSION);
                log.info("同版本优先筛选器:dubbo请求头版本:{}", headerVersion);
                //注入dubbo上下文
                RpcContext.getContext().setAttachment(VersionConstant.X_ROUTE_VERSION, headerVersion);
                // A missing header gives null here, and baseline instances are chosen later.
                return headerVersion;
            } else {
                //未指定请求版本
                log.info("同版本优先筛选器:dubbo调用未指定版本");
                return null;
            }
        }
        //写入传递到下一个应用作为上下文
        RpcContext.getContext().setAttachment(VersionConstant.X_ROUTE_VERSION, rpcVersion);

        // Writing the version back lets it travel as an attachment to the next downstream call.
        return rpcVersion;
    }

    //根据指定版本,获取有效的服务
    private List<String> filterInstancesByVersion(List<Instance> instances, String version) {
        //列表检测
        if (instances.isEmpty()) {
            log.error("同版本优先筛选器:未找到dubbo服务提供者");
            // Returning null makes doSelect throw the "baseline instance not found" error.
            return null;
        }
        //基线服务
        if (version == null) {
            log.info("同版本优先筛选器:未指定版本，返回基线版本实例");
            // Baseline means an instance with no X-Route-Version key. For example, with instances
            // h1 tagged v2 on port 20880 and h2 untagged on port 20880, version v2 yields
            // ["h1:20880"], while v3 or null yields ["h2:20880"].
            return instances.stream()
                    .filter(instance -> instance.getMetadata().get(VersionConstant.X_ROUTE_VERSION) == null)
                    .map(instance -> instance.getIp()+":"+instance.getMetadata().get(DUBBO_PORT)).collect(Collectors.toList());
        }
        //指定版本服务  exp:["ip:port","ip2:port2"]
        List<String> addrList = instances.stream().filter(instance -> version.equals(instance.getMetadata().get(VersionConstant.X_ROUTE_VERSION))).map(instance -> instance.getIp()+":"+instance.getMetadata().get(DUBBO_PORT)).collect(Collectors.toList());
        // When no instance has this exact version, the code falls back to baseline instances; if
        // that list is also empty, doSelect throws.
        if (addrList.isEmpty()) {
            log.info("同版本优先筛选器:未找到[{}]版本实例，返回基线版本实例", version);
            //未找到有效指定服务或返回基线版本服务  exp:["ip:port","ip2:port2"]
            return instances.stream()
                    .filter(instance -> instance.getMetadata().get(VersionConstant.X_ROUTE_VERSION) == null)
                    .map(instance -> instance.getIp()+":"+instance.getMetadata().get(DUBBO_PORT)).collect(Collectors.toList());
        } else {
            log.info("同版本优先筛选器:返回[{}]版本实例", version);
            // The list keeps Nacos order, but doSelect picks by invoker order, so the first
            // matching invoker wins.
            return addrList;
        }
    }
}
