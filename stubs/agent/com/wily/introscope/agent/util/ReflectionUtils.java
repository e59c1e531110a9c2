/* Stand-in for the monitoring agent (the host that loads this extension); not part of the extension jar. */
package com.wily.introscope.agent.util;

import com.wily.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection as the agent offers it. The boolean of the lookups says whether the superclasses are
 * searched too; without it a method is looked for among the class's own and its public ones, a
 * field among the class's own.
 */
public class ReflectionUtils {
	private static final String[] NO_TYPES = new String[0];

	public static Object invokeMethodOnObject(Object object, String methodName, boolean searchSuperclasses,
			IModuleFeedbackChannel feedback) throws IllegalAccessException, InvocationTargetException, ReflectionLookupException {
		return invokeMethodOnObject(object.getClass(), object, methodName, NO_TYPES, null, searchSuperclasses, feedback);
	}

	public static Object invokeMethodOnObject(Object object, String methodName, String[] parameterTypes, Object[] args,
			boolean searchSuperclasses, IModuleFeedbackChannel feedback)
			throws IllegalAccessException, InvocationTargetException, ReflectionLookupException {
		return invokeMethodOnObject(object.getClass(), object, methodName, parameterTypes, args, searchSuperclasses, feedback);
	}

	public static Object invokeMethodOnObject(Class clazz, Object object, String methodName, String[] parameterTypes,
			Object[] args, boolean searchSuperclasses, IModuleFeedbackChannel feedback)
			throws IllegalAccessException, InvocationTargetException, ReflectionLookupException {
		Class<?>[] types = new Class<?>[parameterTypes.length];
		try {
			for (int i = 0; i < types.length; i++) {
				types[i] = Class.forName(parameterTypes[i], false, clazz.getClassLoader());
			}
			Method method = findMethod(clazz, methodName, types, searchSuperclasses);
			method.setAccessible(true);
			return method.invoke(object, args);
		} catch (ClassNotFoundException e) {
			throw new ReflectionLookupException("parameter type of " + methodName + " not found", e);
		} catch (NoSuchMethodException e) {
			throw new ReflectionLookupException("no method " + methodName + " on " + clazz.getName(), e);
		}
	}

	private static Method findMethod(Class<?> clazz, String name, Class<?>[] types, boolean searchSuperclasses)
			throws NoSuchMethodException {
		for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
			try {
				return current.getDeclaredMethod(name, types);
			} catch (NoSuchMethodException e) {
				if (!searchSuperclasses) {
					return clazz.getMethod(name, types);
				}
			}
		}
		return clazz.getMethod(name, types);
	}

	public static Object getFieldValueFromClass(Object object, Class clazz, String fieldName, boolean searchSuperclasses)
			throws IllegalAccessException, NoSuchFieldException, ReflectionLookupException {
		if (object == null || clazz == null) {
			throw new ReflectionLookupException("no object to read " + fieldName + " from", null);
		}
		Field field = searchSuperclasses ? findField(clazz, fieldName) : clazz.getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(object);
	}

	public static Object getFieldValueOfObject(Class clazz, Object object, String fieldName)
			throws NoSuchFieldException, IllegalAccessException {
		Field field = findField(clazz, fieldName);
		field.setAccessible(true);
		return field.get(object);
	}

	private static Field findField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
		for (Class<?> current = clazz; current != null; current = current.getSuperclass()) {
			try {
				return current.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				// try the superclass
			}
		}
		throw new NoSuchFieldException(fieldName);
	}
}
