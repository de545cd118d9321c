// Part of the stand-in for Firebase Realtime Database (not served): how objects are written to and
// read from the tree. As the real client does it, a class's properties are named by its public
// getters (getX / isX, "getID" -> "id": the leading capitals are lowered) and public fields,
// leaving out any marked @Exclude. A property is written from its getter (else its field) and
// read into its setter (else a field of that name, of any visibility, in the class or its
// superclasses). Keys with no such property are ignored when reading; reading needs a
// constructor without arguments.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Beans {

    private static final class Property {
        Method getter;
        Method setter;
        Field field;
    }

    private static final Map<Class<?>, Map<String, Property>> cache = new HashMap<>();

    private Beans() {
    }

    /** The object's properties as name -> value (null values included). */
    static Map<String, Object> write(Object bean) {
        Map<String, Object> values = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, Property> entry : properties(bean.getClass()).entrySet()) {
                Property property = entry.getValue();
                if (property.getter != null) {
                    values.put(entry.getKey(), property.getter.invoke(bean));
                } else {
                    values.put(entry.getKey(), property.field.get(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot write " + bean.getClass().getName(), e);
        }
        return values;
    }

    /** A tree node (see Store) as the given type; null stays null. */
    static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        Class<?> target = type instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (target == Object.class) {
            return plain(node);
        }
        if (target == String.class && node instanceof String) {
            return node;
        }
        if ((target == Boolean.class || target == boolean.class) && node instanceof Boolean) {
            return node;
        }
        if (node instanceof Number) {
            Number number = (Number) node;
            if (target == Long.class || target == long.class) {
                return number.longValue();
            }
            if (target == Integer.class || target == int.class) {
                // The real client throws when the number lies outside the int range; here intValue
                // wraps instead, so a Long of 3000000000 gives -1294967296.
                return number.intValue();
            }
            if (target == Double.class || target == double.class) {
                return number.doubleValue();
            }
            if (target == Float.class || target == float.class) {
                return number.floatValue();
            }
            if (target == Short.class || target == short.class) {
                return number.shortValue();
            }
            if (target == Byte.class || target == byte.class) {
                return number.byteValue();
            }
        }
        if (node instanceof Map) {
            // The real client converts each value to the declared type argument, as in Map<String,
            // User>; here type arguments are dropped and the values stay plain maps, and a List
            // target is not built from the children but fails or comes back empty.
            if (target.isAssignableFrom(HashMap.class)) {
                return plain(node);
            }
            return read(Store.children(node), target);
        }
        // An enum target also ends here, where the real client reads the constant by its name.
        throw new IllegalArgumentException("Cannot convert a value of type "
                + node.getClass().getName() + " to " + target.getName());
    }

    /** A tree node as plain values: maps become HashMaps. */
    static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : Store.children(node).entrySet()) {
            map.put(entry.getKey(), plain(entry.getValue()));
        }
        return map;
    }

    private static Object read(Map<String, Object> children, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            Map<String, Property> properties = properties(type);
            for (Map.Entry<String, Object> entry : children.entrySet()) {
                Property property = properties.get(entry.getKey());
                if (property == null) {
                    continue;
                }
                if (property.setter != null) {
                    property.setter.invoke(bean,
                            convert(entry.getValue(), property.setter.getGenericParameterTypes()[0]));
                } else if (property.field != null) {
                    property.field.set(bean, convert(entry.getValue(), property.field.getGenericType()));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot read " + type.getName(), e);
        }
    }

    private static synchronized Map<String, Property> properties(Class<?> type) {
        Map<String, Property> properties = cache.get(type);
        if (properties != null) {
            return properties;
        }
        properties = new LinkedHashMap<>();
        for (Method method : type.getMethods()) {
            String name = method.getName();
            String prefix = name.startsWith("get") ? "get" : name.startsWith("is") ? "is" : null;
            if (prefix != null && name.length() > prefix.length() && include(method)
                    && method.getParameterTypes().length == 0 && method.getReturnType() != void.class
                    && method.getDeclaringClass() != Object.class && !method.isBridge()) {
                property(properties, propertyName(name.substring(prefix.length()))).getter = method;
            }
        }
        for (Field field : type.getFields()) {
            if (include(field) && !Modifier.isTransient(field.getModifiers())) {
                property(properties, field.getName()).field = field;
            }
        }
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                String name = method.getName();
                if (name.startsWith("set") && name.length() > 3 && include(method)
                        && method.getParameterTypes().length == 1) {
                    Property property = properties.get(propertyName(name.substring(3)));
                    if (property != null && property.setter == null) {
                        method.setAccessible(true);
                        property.setter = method;
                    }
                }
            }
            for (Field field : c.getDeclaredFields()) {
                Property property = properties.get(field.getName());
                if (property != null && property.field == null && include(field)) {
                    field.setAccessible(true);
                    property.field = field;
                }
            }
        }
        cache.put(type, properties);
        return properties;
    }

    private static boolean include(Method method) {
        return !Modifier.isStatic(method.getModifiers()) && !method.isAnnotationPresent(Exclude.class);
    }

    private static boolean include(Field field) {
        return !Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Exclude.class);
    }

    private static Property property(Map<String, Property> properties, String name) {
        Property property = properties.get(name);
        if (property == null) {
            property = new Property();
            properties.put(name, property);
        }
        return property;
    }

    /** "ID" -> "id", "PhotoURL" -> "photoURL", "Name" -> "name" */
    private static String propertyName(String withoutPrefix) {
        char[] chars = withoutPrefix.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
