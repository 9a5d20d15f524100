package com.jb.smartkit.smartdatabase.utils;

import android.view.View;

import com.jb.smartkit.smartdatabase.annotations.ItemView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * In this class are methods for creating other class instances and reading the ItemView annotation
 */

public class LibUtils {

    /**
     * Creating class instance based on constructor with a view
     * @param clazz Class
     * @param view View passed to the constructor
     * @param <T> Instance type
     * @return Initialized instance created with the given view
     */
    public static <T> T createInstanceOf(Class<T> clazz, View view) {
        try {
            // The constructor must take exactly one View parameter and may be private, since
            // accessibility is forced.
            Constructor<T> constructor = clazz.getDeclaredConstructor(View.class);
            constructor.setAccessible(true);
            return constructor.newInstance(view);
        }catch (NoSuchMethodException e) {
            throw new RuntimeException("Initialize instance source error");
        } catch (InvocationTargetException e) {
            // Only this failure prints the constructor's own exception; every failure ends in the
            // same RuntimeException.
            e.printStackTrace();
            throw new RuntimeException("Initialize instance source error");
        } catch (InstantiationException e) {
            throw new RuntimeException("Initialize instance source error");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Initialize instance source error");
        }
    }

    /**
     * Creating class instance based on default constructor
     * @param clazz Class
     * @param <T> Instance type
     * @return Initialized instance
     */
    public static <T> T createInstanceOf(Class<T> clazz) {
        try {
            // Needs a no-argument constructor, which may be private.
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        }catch (NoSuchMethodException e) {
            throw new RuntimeException("Initialize instance source error");
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Initialize instance source error");
        } catch (InstantiationException e) {
            throw new RuntimeException("Initialize instance source error");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Initialize instance source error");
        }
    }

    /**
     * @param object Object to try get class with ItemView annotation
     * @return Annotation or cause error
     */
    public static ItemView getLayoutRes(Object object) {
        // Only the runtime class is checked; an annotation counts only if it is present on that
        // class.
        ItemView itemView = object.getClass().getAnnotation(ItemView.class);
        if (itemView == null) {
            throw new RuntimeException("ItemView not set");
        } else if (itemView.value() == -1) {
            throw new RuntimeException("Resource not assign to ItemView");
        } else return itemView;
    }

    /**
     * @param objectClass Object class to try get class with ItemView annotation
     * @return Annotation or cause error
     */
    public static ItemView getLayoutRes(Class<?> objectClass) {
        ItemView itemView = objectClass.getAnnotation(ItemView.class);
        if (itemView == null) {
            throw new RuntimeException("ItemView not set");
        } else if (itemView.value() == -1) {
            throw new RuntimeException("Resource not assign to ItemView");
        } else return itemView;
    }

}
