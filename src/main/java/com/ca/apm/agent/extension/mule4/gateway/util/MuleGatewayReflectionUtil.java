/*
 * Provides static helpers that call methods by name, read fields, load classes and create
 * instances through reflection, returning null instead of throwing. Each helper first rejects a
 * null object, a null class or a null or empty name. It then reads the feedback channel from
 * ModuleFeedbackHolder, so a channel must have been registered there first, as the tracer's
 * constructor does. It then delegates to the agent's ReflectionUtils or to the ClassLoader. On any
 * caught exception it logs an error naming the helper and the member and falls through to return
 * null. A null result can therefore mean bad input, a failed lookup or call, or a target that
 * really returned null.
 */
package com.ca.apm.agent.extension.mule4.gateway.util;

import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationTargetException;

import static com.ca.apm.agent.extension.mule4.gateway.util.Mule4GatewayConstants.MODULE;

public class MuleGatewayReflectionUtil {

    /**
     * In each template the first %s is the helper label and the second is the member name. For
     * example, a failed lookup of "getName" in getObjectFromMethod logs "getObjectFromMethod -
     * ReflectionLookupException while fetching method getName".
     */
    private static final String ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_METHOD = "%s - IllegalAccessException while fetching method %s";
    private static final String INVOCATION_TARGET_EXCEPTION_WHILE_FETCHING_METHOD = "%s - InvocationTargetException while fetching method %s";
    private static final String REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD = "%s - ReflectionLookupException while fetching method %s";

    private static final String ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_FIELD = "%s - IllegalAccessException while fetching field %s";
    private static final String NO_SUCH_FIELD_EXCEPTION_WHILE_FETCHING_FIELD = "%s - NoSuchFieldException while fetching field %s";
    private static final String REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_FIELD = "%s - ReflectionLookupException while fetching field %s";

    private static final String GET_OBJECT_FROM_SC_METHOD = "getObjectFromSCMethod";
    private static final String GET_OBJECT_FROM_METHOD = "getObjectFromMethod";
    private static final String GET_OBJECT_FROM_FIELD = "getObjectFromField";

    /**
     * Throws instead of just being private, so even a reflective instantiation fails.
     */
    private MuleGatewayReflectionUtil() {
        throw new IllegalArgumentException("Object can not be created");
    }

    /**
     * No parameter types, used with null args by the class-specific overload to call a no-argument
     * method.
     */
    private static final String[] EMPTY_PARAMS = new String[] {};

    /**
     * Calls a method by name with no arguments, passing true as the ReflectionUtils flag.
     * getObjectFromMethod passes false and is otherwise the same.
     */
    public static Object getObjectFromSCMethod(Object object, String methodName) {

        // Through the String overload of isNull, an empty method name is rejected just like null.
        if (isNull(object) || isNull(methodName)) {
            return null;
        }

        final IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();

        try {
            return ReflectionUtils.invokeMethodOnObject(object, methodName, true, moduleFeedback);
        } catch (IllegalAccessException ex) {
            moduleFeedback.error(MODULE, String.format(ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_SC_METHOD, methodName));
        } catch (InvocationTargetException ex) {
            moduleFeedback.error(MODULE, String.format(INVOCATION_TARGET_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_SC_METHOD, methodName));
        } catch (ReflectionLookupException ex) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_SC_METHOD, methodName));
        }

        return null;
    }

    /**
     * paramTypes and args go to ReflectionUtils unchanged and are not null-checked here. Only
     * object and methodName are checked.
     */
    public static Object getObjectFromSCMethod(Object object, String methodName, String[] paramTypes, Object[] args) {

        if (isNull(object) || isNull(methodName)) {
            return null;
        }

        final IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();

        try {
            return ReflectionUtils.invokeMethodOnObject(object, methodName, paramTypes, args, true, moduleFeedback);
        } catch (IllegalAccessException ex) {
            moduleFeedback.error(MODULE, String.format(ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_SC_METHOD, methodName));
        } catch (InvocationTargetException ex) {
            moduleFeedback.error(MODULE, String.format(INVOCATION_TARGET_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_SC_METHOD, methodName));
        } catch (ReflectionLookupException ex) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_SC_METHOD, methodName));
        }

        return null;
    }

    /**
     * Same as the SC form but passes false as the ReflectionUtils flag.
     */
    public static Object getObjectFromMethod(Object object, String methodName) {

        if (isNull(object) || isNull(methodName)) {
            return null;
        }

        final IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();

        try {
            return ReflectionUtils.invokeMethodOnObject(object, methodName, false, moduleFeedback);
        } catch (IllegalAccessException ex) {
            moduleFeedback.error(MODULE, String.format(ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        } catch (InvocationTargetException ex) {
            moduleFeedback.error(MODULE, String.format(INVOCATION_TARGET_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        } catch (ReflectionLookupException ex) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        }

        return null;
    }

    /**
     * Argument-taking form of getObjectFromMethod. As in the SC variant, paramTypes and args are
     * forwarded as given.
     */
    public static Object getObjectFromMethod(Object object, String methodName, String[] paramTypes, Object[] args) {

        if (isNull(object) || isNull(methodName)) {
            return null;
        }

        final IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();

        try {
            return ReflectionUtils.invokeMethodOnObject(object, methodName, paramTypes, args, false, moduleFeedback);
        } catch (IllegalAccessException ex) {
            moduleFeedback.error(MODULE, String.format(ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        } catch (InvocationTargetException ex) {
            moduleFeedback.error(MODULE, String.format(INVOCATION_TARGET_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        } catch (ReflectionLookupException ex) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        }

        return null;
    }

    /**
     * Passes clazz to ReflectionUtils explicitly along with the empty parameter list and null
     * arguments, so only a no-argument method can be called. A null clazz returns null before any
     * lookup.
     */
    public static Object getObjectFromMethod(Class clazz, Object object, String methodName) {

        if (clazz == null || isNull(object) || isNull(methodName)) {
            return null;
        }

        final IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();

        try {
            return ReflectionUtils.invokeMethodOnObject(clazz, object, methodName, EMPTY_PARAMS, null, false, moduleFeedback);
        } catch (IllegalAccessException ex) {
            moduleFeedback.error(MODULE, String.format(ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        } catch (InvocationTargetException ex) {
            moduleFeedback.error(MODULE, String.format(INVOCATION_TARGET_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        } catch (ReflectionLookupException ex) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, methodName));
        }

        return null;
    }

    /**
     * Reads a field through object.getClass(), the runtime class. The three-argument overload lets
     * the caller choose the class instead.
     */
    public static Object getObjectFromField(Object object, String fieldName) {
        if (isNull(object) || isNull(fieldName)) {
            return null;
        }

        final IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();

        try {
            // The final false is passed to ReflectionUtils. Any exception not caught below
            // propagates to the caller.
            return ReflectionUtils.getFieldValueFromClass(object, object.getClass(), fieldName, false);
        } catch (IllegalAccessException ex) {
            moduleFeedback.error(MODULE, String.format(ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_FIELD, GET_OBJECT_FROM_FIELD, fieldName));
        } catch (NoSuchFieldException e) {
            moduleFeedback.error(MODULE, String.format(NO_SUCH_FIELD_EXCEPTION_WHILE_FETCHING_FIELD, GET_OBJECT_FROM_FIELD, fieldName));
        } catch (ReflectionLookupException e) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_FIELD, GET_OBJECT_FROM_FIELD, fieldName));
        }

        return null;
    }

    /**
     * Same as the two-argument field reader, except that clazz, not the object's runtime class, is
     * the class the field is read from.
     */
    public static Object getObjectFromField(Class clazz, Object object, String fieldName) {

        if (clazz == null || isNull(object) || isNull(fieldName)) {
            return null;
        }

        final IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();

        try {
            return ReflectionUtils.getFieldValueFromClass(object, clazz, fieldName, false);
        } catch (IllegalAccessException ex) {
            moduleFeedback.error(MODULE, String.format(ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_FIELD, GET_OBJECT_FROM_FIELD, fieldName));
        } catch (NoSuchFieldException e) {
            moduleFeedback.error(MODULE, String.format(NO_SUCH_FIELD_EXCEPTION_WHILE_FETCHING_FIELD, GET_OBJECT_FROM_FIELD, fieldName));
        } catch (ReflectionLookupException e) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_FIELD, GET_OBJECT_FROM_FIELD, fieldName));
        }

        return null;
    }


    /**
     * Loads the class through the given loader and creates it with its no-argument constructor.
     * Errors reuse the method message templates with the getObjectFromMethod label.
     * ClassNotFoundException and InstantiationException both log the ReflectionLookupException
     * text, so the log line does not tell them apart.
     */
    public static Object createClassObject(ClassLoader classLoader, String className) {

        if (isNull(className)) {
            return null;
        }

        final IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();

        try {
            // Only className is checked for null or empty. classLoader is used as given.
            Class<?> aClass = classLoader.loadClass(className);
            return aClass.newInstance();
        } catch (IllegalAccessException ex) {
            moduleFeedback.error(MODULE, String.format(ILLEGAL_ACCESS_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, className));
        } catch (ClassNotFoundException e) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, className));
        } catch (InstantiationException e) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, className));
        }

        return null;
    }

    /**
     * Loads the class without creating an instance. A missing class is logged with the same
     * ReflectionLookupException text and returns null.
     */
    public static Class<?> createClass(ClassLoader classLoader, String className) {

        if (isNull(className)) {
            return null;
        }

        final IModuleFeedbackChannel moduleFeedback = ModuleFeedbackHolder.getInstance().getModuleFeedback();

        try {
            return classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            moduleFeedback.error(MODULE, String.format(REFLECTION_LOOKUP_EXCEPTION_WHILE_FETCHING_METHOD, GET_OBJECT_FROM_METHOD, className));
        }

        return null;
    }

    /**
     * Used for the object and clazz-free checks. Only a real null counts.
     */
    private static boolean isNull(Object object) {
        return object == null;
    }

    /**
     * Java chooses this overload statically for String-typed arguments, so isNull("") is true
     * while isNull((Object) "") is false.
     */
    private static boolean isNull(String value) {
        return value == null || value.isEmpty();
    }
}
