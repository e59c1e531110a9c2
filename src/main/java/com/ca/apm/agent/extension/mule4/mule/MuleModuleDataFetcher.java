/*
 * Builds Mule runtime objects by reflection, loading each Mule class through the class loader of a
 * Mule object passed in, so no Mule type appears in any signature here. createMuleModule explores
 * the agent jar at the given URI with Mule's jar explorer, reads its packages, resources and
 * services, and feeds them to a MuleModule constructor. getContainerOnlyLookupStrategy creates a
 * container-only lookup strategy once and caches it in the shared instance. getLookupStrategies
 * reads the lookup strategy map held by a class loader lookup policy.
 */
package com.ca.apm.agent.extension.mule4.mule;

import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

public class MuleModuleDataFetcher {

    private static final MuleModuleDataFetcher INSTANCE = new MuleModuleDataFetcher();

    private static final String MULE_MODULE = "org.mule.runtime.container.api.MuleModule";
    private static final String FILE_JAR_EXPLORER = "org.mule.runtime.module.artifact.internal.util.FileJarExplorer";
    private static final String CONTAINER_ONLY_LOOKUP_STRATEGY = "org.mule.runtime.container.internal.ContainerOnlyLookupStrategy";
    private static final String EXPLORE = "explore";
    private static final String GET_PACKAGES = "getPackages";
    private static final String GET_RESOURCES = "getResources";
    private static final String GET_SERVICES = "getServices";
    private static final String FLD_LOOKUP_STRATEGIES = "lookupStrategies";

    /**
     * Filled lazily by getContainerOnlyLookupStrategy; being volatile, a value stored inside the
     * lock is seen by threads that read it without taking the lock.
     */
    private volatile Object cachedContainerOnlyLookupStrategyObject = null;

    private MuleModuleDataFetcher() {}

    public static MuleModuleDataFetcher getInstance() {
        return INSTANCE;
    }

    /**
     * Instantiates FileJarExplorer in the discoverer's class loader and calls explore(URI) on it;
     * the three getters below read the jar info object it returns.
     */
    private Object getJarInfoFromFileJarExplorer(Object classpathModuleDiscovererObject, URI agentJarUri) {
        ClassLoader classLoader = classpathModuleDiscovererObject.getClass().getClassLoader();
        Object fileJarExplorerObject = MuleGatewayReflectionUtil.createClassObject(classLoader, FILE_JAR_EXPLORER);
        return MuleGatewayReflectionUtil.getObjectFromMethod(fileJarExplorerObject, EXPLORE, new String[] { URI.class.getName() }, new Object[] { agentJarUri });
    }

    /**
     * Returns null when MuleModule has no declared constructor or construction throws one of the
     * three caught reflection exceptions. The first declared constructor gets six arguments: the
     * module name, packages, resources, two empty sets and services, so this order must match that
     * constructor.
     */
    public Object createMuleModule(Object classpathModuleDiscovererObject, URI agentJarUri) {
        ClassLoader classLoader = classpathModuleDiscovererObject.getClass().getClassLoader();
        Class<?> muleModuleClazz = MuleGatewayReflectionUtil.createClass(classLoader, MULE_MODULE);
        Constructor<?> [] declaredConstructors = muleModuleClazz.getDeclaredConstructors();
        if (declaredConstructors == null || declaredConstructors.length == 0) {
            return null;
        }
        Object jarInfo = getJarInfoFromFileJarExplorer(classpathModuleDiscovererObject, agentJarUri);
        Object packages = getPackagesFromJarInfo(jarInfo);
        Object resources = getResourcesFromJarInfo(jarInfo);
        Object services = getServicesFromJarInfo(jarInfo);
        if (services == null) {
            // Mule versions whose jar explorer reports no services (4.1.1) get an empty list.
            services = Collections.emptyList();
        }
        try {
            return declaredConstructors[0].newInstance(
                    "wily.agent", packages, resources, Collections.emptySet(), Collections.emptySet(), services);
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        }
    }

    /**
     * Only the first successful call's argument matters: once cached, the strategy keeps the class
     * loader of that first policy object, and later arguments are ignored.
     */
    public Object getContainerOnlyLookupStrategy(Object muleClassLoaderLookupPolicyObject) {
        // Double-checked lazy creation on a volatile field. A null result is not cached, so creation
        // is retried on the next call.
        if (cachedContainerOnlyLookupStrategyObject == null) {
            // The singleton is the lock, so concurrent first calls create at most one strategy.
            synchronized (INSTANCE) {
                if (cachedContainerOnlyLookupStrategyObject == null) {
                    cachedContainerOnlyLookupStrategyObject = createContainerOnlyLookupStrategy(
                            muleClassLoaderLookupPolicyObject);
                }
            }
        }
        return cachedContainerOnlyLookupStrategyObject;
    }

    /**
     * Uses the first declared constructor, passing the policy object's own class loader as the
     * sole argument; a missing constructor or a reflection exception yields null.
     */
    private Object createContainerOnlyLookupStrategy(Object muleClassLoaderLookupPolicyObject) {
        ClassLoader classLoader = muleClassLoaderLookupPolicyObject.getClass().getClassLoader();
        Class<?> containerOnlyLookupStrategyClazz = MuleGatewayReflectionUtil.createClass(classLoader, CONTAINER_ONLY_LOOKUP_STRATEGY);
        Constructor<?> [] declaredConstructors = containerOnlyLookupStrategyClazz.getDeclaredConstructors();
        if (declaredConstructors == null || declaredConstructors.length == 0) {
            return null;
        }
        try {
            return declaredConstructors[0].newInstance(classLoader);
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        }
    }

    /**
     * Each getter calls the no-argument method of that name on the jar info. createMuleModule
     * replaces a null services result with an empty list, but passes null packages or resources on
     * unchanged.
     */
    private Object getPackagesFromJarInfo(Object jarInfoObject) {
        return MuleGatewayReflectionUtil.getObjectFromMethod(jarInfoObject, GET_PACKAGES);
    }

    private Object getResourcesFromJarInfo(Object jarInfoObject) {
        return MuleGatewayReflectionUtil.getObjectFromMethod(jarInfoObject, GET_RESOURCES);
    }

    private Object getServicesFromJarInfo(Object jarInfoObject) {
        return MuleGatewayReflectionUtil.getObjectFromMethod(jarInfoObject, GET_SERVICES);
    }

    /**
     * Reads the lookupStrategies field of the policy object directly; the unchecked cast assumes a
     * map keyed by String.
     */
    public Map<String, Object> getLookupStrategies(Object muleClassLoaderLookupPolicyObject) {
        return (Map<String, Object>) MuleGatewayReflectionUtil.getObjectFromField(muleClassLoaderLookupPolicyObject,
                FLD_LOOKUP_STRATEGIES);
    }

}
