package com.zenmemex.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflective access to members whatever their access. A missing or inaccessible member, or one
 * that throws, is logged and gives null, so callers can fall back.
 */
public class Reflection {

    private static final Logger logger = LoggerFactory.getLogger(Reflection.class);

    /**
     * Invokes the method declared on clazz or a superclass; target is null for a static method.
     */
    public static Object invoke(Class<?> clazz, Object target, String name, Class<?>[] parameterTypes, Object[] args) {
        // Walks up to Object; the first declaration found wins, so a subclass method hides a
        // superclass one of the same signature. parameterTypes must match the declaration exactly.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (NoSuchMethodException ex) {
                // look in the superclass
            } catch (InvocationTargetException ex) {
                // An exception thrown by the method itself is logged by its cause only, without a
                // stack trace.
                logger.warn(clazz.getName() + "." + name + ": " + ex.getCause());
                return null;
            } catch (Exception ex) {
                // Other failures, such as arguments of the wrong count or type, or access refused
                // by setAccessible, are logged with a stack trace.
                logger.warn(clazz.getName() + "." + name + ": " + ex, ex);
                return null;
            }
        }
        logger.debug("method not found: " + clazz.getName() + "." + name);
        return null;
    }

    public static Object invoke(Object target, String name) {
        // Only a method with no parameters; target must not be null.
        return invoke(target.getClass(), target, name, new Class<?>[0], new Object[0]);
    }

    private static Field findField(Object target, String name) {
        // Finds a private field of a superclass too; a same-named field of a subclass shadows it.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            } catch (RuntimeException ex) {
                logger.warn(c.getName() + "." + name + ": " + ex, ex);
                return null;
            }
        }
        logger.debug("field not found: " + target.getClass().getName() + "." + name);
        return null;
    }

    public static Object getField(Object target, String name) {
        Field field = findField(target, name);
        try {
            // A missing field and a field holding null both give null.
            return field == null ? null : field.get(target);
        } catch (IllegalAccessException ex) {
            logger.warn(ex.getMessage(), ex);
            return null;
        }
    }

    public static void setField(Object target, String name, Object value) {
        Field field = findField(target, name);
        try {
            if (field != null) {
                // Setting null on a primitive field throws IllegalArgumentException; it is logged
                // and the field keeps its value.
                field.set(target, value);
            }
        } catch (Exception ex) {
            logger.warn(ex.getMessage(), ex);
        }
    }

    /**
     * Creates an instance through the no-argument constructor, or gives null.
     */
    public static Object newInstance(Class<?> clazz) {
        try {
            // Only the no-argument constructor, even if private; a failure is logged at debug
            // level.
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception ex) {
            logger.debug("cannot create " + clazz.getName() + ": " + ex);
            return null;
        }
    }

}
