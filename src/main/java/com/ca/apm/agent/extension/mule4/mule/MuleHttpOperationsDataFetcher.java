/*
 * Reads request and response details out of Mule 4 HTTP objects by reflection, without typed
 * access to them. Each accessor takes an untyped object, calls a named method or reads a named
 * field through MuleGatewayReflectionUtil, and narrows the result: strings go through
 * Objects.toString with a null default, the status code becomes an int with 0 as fallback, and
 * header names come back only as a Collection. getRequestFromRC turns a request context into the
 * request that the path, URI and header readers take. getHeadersFromResponse is the only member
 * that changes its argument: it swaps an Immutable-named headers map for a copy and stores that
 * copy back in the response's field. The class keeps no state between calls.
 */
package com.ca.apm.agent.extension.mule4.mule;

import com.ca.apm.agent.extension.mule4.gateway.util.ModuleFeedbackHolder;
import com.ca.apm.agent.extension.mule4.gateway.util.MuleGatewayReflectionUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import static com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants.MODULE;

/**
 * Reads Mule 4 HTTP objects by reflection: the HttpRequestContext, the HttpRequest, the Grizzly
 * request packet and the HttpResponse.
 */
public class MuleHttpOperationsDataFetcher {

    /**
     * Passed with the argument array so that the reflective lookup picks the getHeaderValue
     * overload that takes a single String.
     */
    private static final String[] STRING_PARAM = new String[] { String.class.getName() };
    /**
     * Name of the field that getHeadersFromResponse searches for along the response's class
     * hierarchy.
     */
    private static final String HEADERS = "headers";

    private MuleHttpOperationsDataFetcher() {
    }

    public static Object getRequestFromRC(Object requestContext) {
        return MuleGatewayReflectionUtil.getObjectFromSCMethod(requestContext, "getRequest");
    }

    public static String getPathFromRequest(Object httpRequest) {
        // Objects.toString with a null default keeps a null result as null instead of the text
        // "null"; any other return value becomes its toString.
        return Objects.toString(MuleGatewayReflectionUtil.getObjectFromSCMethod(httpRequest, "getPath"), null);
    }

    public static String getRequestUrlFromRequest(Object httpRequest) {
        // Whatever getUri returns is rendered through its toString; a null result stays null.
        return Objects.toString(MuleGatewayReflectionUtil.getObjectFromSCMethod(httpRequest, "getUri"), null);
    }

    @SuppressWarnings("unchecked")
    public static Collection<String> getHeaderNameFromRequest(Object httpRequest) {
        Object headerNames = MuleGatewayReflectionUtil.getObjectFromSCMethod(httpRequest, "getHeaderNames");
        // Any result that is not a Collection, null included, gives null, so callers must check
        // for null; the unchecked cast does not check the element types.
        return headerNames instanceof Collection ? (Collection<String>) headerNames : null;
    }

    public static String getHeaderValueFromRequest(Object httpRequest, String headerName) {
        // The header name is the single argument, and STRING_PARAM selects the String overload; a
        // null return gives null rather than "null".
        return Objects.toString(MuleGatewayReflectionUtil.getObjectFromSCMethod(httpRequest, "getHeaderValue", STRING_PARAM, new Object[] { headerName }), null);
    }

    /**
     * The Grizzly HttpRequestPacket behind Mule's Grizzly request adapter.
     */
    public static Object getHttpRequestPacket(Object grizzlyHttpRequest) {
        // Read straight from the field named requestPacket rather than through a getter.
        return MuleGatewayReflectionUtil.getObjectFromField(grizzlyHttpRequest, "requestPacket");
    }

    /**
     * The status code, or 0 when it cannot be read.
     */
    public static int getStatusCodeFromResponse(Object httpResponse) {
        Object statusCode = MuleGatewayReflectionUtil.getObjectFromSCMethod(httpResponse, "getStatusCode");
        // Any result that is not an Integer, null included, maps to 0; a boxed Integer is unboxed,
        // so 404 stays 404.
        return statusCode instanceof Integer ? (Integer) statusCode : 0;
    }

    public static String getReasonPhraseFromResponse(Object httpResponse) {
        return Objects.toString(MuleGatewayReflectionUtil.getObjectFromSCMethod(httpResponse, "getReasonPhrase"), null);
    }

    /**
     * The headers map that the response is sent with. Mule builds responses with an immutable
     * header map, so it is first replaced in the response by a mutable copy of the same kind; null
     * when the response has no headers map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getHeadersFromResponse(Object httpResponse) {
        // Returns before any reflection when there is no response.
        if (httpResponse == null) {
            return null;
        }
        try {
            // findField walks the superclasses as well, so a headers field declared in a base
            // class of the concrete response is still found.
            Field field = findField(httpResponse.getClass(), HEADERS);
            if (field == null) {
                return null;
            }
            // Lets the get and set below reach the field whatever its access modifier; a runtime
            // failure here is caught below.
            field.setAccessible(true);
            Object headers = field.get(httpResponse);
            // A value that is not a Map, null included, gives null and leaves the response
            // untouched.
            if (!(headers instanceof Map)) {
                return null;
            }
            Class<?> mutableClass = headers.getClass();
            // Climbs the hierarchy until a simple name no longer starts with Immutable, so a class
            // ImmutableX extending X yields X. The loop always stops at Object at the latest, and
            // a class whose name does not start with Immutable is kept as it is.
            while (mutableClass.getSimpleName().startsWith("Immutable")) {
                mutableClass = mutableClass.getSuperclass();
            }
            // The copy and write-back happen only when a superclass was chosen, and the write-back
            // makes the returned map the same one the response holds.
            if (mutableClass != headers.getClass()) {
                headers = copyOf(mutableClass, headers);
                field.set(httpResponse, headers);
            }
            return (Map<String, String>) headers;
        } catch (ReflectiveOperationException | RuntimeException e) {
            ModuleFeedbackHolder.getInstance().getModuleFeedback().error(MODULE, "getHeadersFromResponse - headers not writable: " + e);
            return null;
        }
    }

    /**
     * Calls the first public constructor of the mutable class that has exactly one parameter the
     * headers object is an instance of, such as one taking a Map. getConstructors has no fixed
     * order, so if several constructors fit, any one of them may be used. Throws
     * NoSuchMethodException when none fits, and the caller catches it.
     */
    private static Object copyOf(Class<?> mutableClass, Object headers) throws ReflectiveOperationException {
        for (Constructor<?> constructor : mutableClass.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length == 1 && types[0].isInstance(headers)) {
                return constructor.newInstance(headers);
            }
        }
        throw new NoSuchMethodException(mutableClass.getName() + " has no copy constructor");
    }

    /**
     * Searches declared fields from the given class up through its superclasses and returns the
     * first match, so a subclass field hides a base-class field of the same name; returns null
     * when no class in the chain declares one.
     */
    private static Field findField(Class<?> clazz, String fieldName) {
        for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getName().equals(fieldName)) {
                    return field;
                }
            }
        }
        return null;
    }
}
