package ru.pelraro.mailbox.cmd.server;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Where a {@link Param} field goes in a request: the query, the form body, a header that replaces
 * or adds to others, or a "{name}" segment of the path. The parse methods collect the fields of
 * an object (its class and superclasses, superclass fields first) for one of these places.
 */
@LogConfig(logLevel = Level.D, logTag = "HttpMethod")
public enum HttpMethod {
    GET,
    POST,
    HEADER_SET,
    HEADER_ADD,
    URL;

    private static final Log LOG = Log.getLog(HttpMethod.class);

    public static List<NameValuePair> parseGetParams(Object source) {
        return GET.parse(source);
    }

    public static List<NameValuePair> parsePostParams(Object source) {
        return POST.parse(source);
    }

    public static List<NameValuePair> parseHeadersSet(Object source) {
        return HEADER_SET.parse(source);
    }

    public static List<NameValuePair> parseHeadersAdd(Object source) {
        return HEADER_ADD.parse(source);
    }

    public static List<NameValuePair> parseUrlPathParams(Object source) {
        return URL.parse(source);
    }

    /**
     * The pairs of every field of the source marked for this method; a null value leaves its
     * field out. Fields marked deleteInEnd come last.
     */
    public List<NameValuePair> parse(Object source) {
        List<NameValuePair> result = new ArrayList<NameValuePair>();
        if (source == null) {
            return result;
        }
        List<NameValuePair> tail = new ArrayList<NameValuePair>();
        for (Class<?> type : hierarchy(source.getClass())) {
            for (Field field : type.getDeclaredFields()) {
                Param param = field.getAnnotation(Param.class);
                if (param == null || methodOf(param) != this) {
                    continue;
                }
                String name = nameOf(param, field);
                Object value = valueOf(source, field, param);
                if (value == null) {
                    if (param.required()) {
                        LOG.d("required param " + name + " has no value");
                    }
                    continue;
                }
                (param.deleteInEnd() ? tail : result).addAll(param.type().parse(name, value));
            }
        }
        result.addAll(tail);
        return result;
    }

    private static List<Class<?>> hierarchy(Class<?> type) {
        LinkedList<Class<?>> classes = new LinkedList<Class<?>>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            classes.addFirst(c);
        }
        return classes;
    }

    static HttpMethod methodOf(Param param) {
        return param.httpMethod() != GET ? param.httpMethod() : param.method();
    }

    static String nameOf(Param param, Field field) {
        for (String name : new String[]{param.headerName(), param.name(), param.key(), param.header()}) {
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        return field.getName();
    }

    private static Object valueOf(Object source, Field field, Param param) {
        Object target = Modifier.isStatic(field.getModifiers()) ? null : source;
        String getter = !TextUtils.isEmpty(param.getterName()) ? param.getterName() : param.getter();
        boolean named = !TextUtils.isEmpty(getter);
        if (!named) {
            getter = "get" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
        }
        Method method = findGetter(source.getClass(), getter);
        try {
            if (method != null) {
                method.setAccessible(true);
                return method.invoke(source);
            }
            if (named) {
                throw new IllegalStateException("No getter " + getter + " in " + source.getClass());
            }
            field.setAccessible(true);
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Can't read param " + field.getName(), e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Getter " + getter + " failed", e.getCause());
        }
    }

    private static Method findGetter(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name);
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        return null;
    }
}
