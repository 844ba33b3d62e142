package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Target(value = {ElementType.FIELD})
public @interface Param {

    /**
     * Parameter type.
     */
    public enum Type {

        /**
         * Creates a list with one name-value pair holding the string form of the value.
         */
        STRING {
            @Override
            public List<NameValuePair> parse(String name, Object value) {
                List<NameValuePair> result = new ArrayList<NameValuePair>();
                result.add(new ParamNameValuePair(name, String.valueOf(value)));
                return result;
            }
        },

        /**
         * Creates new {@link java.util.List}, where a name-value pair is added
         * for every element of the {@link java.util.Collection} or array.
         */
        COLLECTION {
            @Override
            public List<NameValuePair> parse(String name, Object value) {
                // Any value that is neither an array nor a Collection throws ClassCastException. A
                // null value throws NullPointerException.
                return value.getClass().isArray() ? parseArray(name, value) : parseCollection(name, (Collection<?>) value);
            }

            private List<NameValuePair> parseArray(String name, Object value) {

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                for (int i = 0, length = Array.getLength(value); i < length; i++) {
                    String param = String.valueOf(Array.get(value, i));
                    // Each element keeps the shared name and carries its position, so repeated
                    // names stay ordered.
                    params.add(new ParamNameValuePair(name, param, i));
                }
                return params;
            }

            private List<NameValuePair> parseCollection(String name, Collection<?> value) {
                final List<NameValuePair> result = new ArrayList<NameValuePair>();
                int index = 0;
                for (Object object : value) {
                    result.add(new ParamNameValuePair(name, String.valueOf(object), index++));
                }
                return result;
            }
        },

        /**
         * May be used for passing some complex objects, e.g. {@link java.util.Map}, what should be
         * converted into one or more key-value pairs. Returns an empty {@link java.util.List} by default.
         */
        COMPLEX_OBJECT {
            @Override
            List<NameValuePair> parse(String name, Object value) {
                // Map keys become the parameter names, and the annotated name is ignored. Types
                // other than Map or HttpParamsSource give an empty list.
                final List<NameValuePair> result = new ArrayList<NameValuePair>();
                if (value instanceof Map) {
                    Map<?, ?> mapValue = (Map<?, ?>) value;
                    for (Map.Entry<?, ?> e : mapValue.entrySet()) {
                        result.add(new ParamNameValuePair(String.valueOf(e.getKey()), String.valueOf(e.getValue())));
                    }
                } else if (value instanceof HttpParamsSource) {
                    HttpParamsSource paramsSource = (HttpParamsSource) value;
                    result.addAll(paramsSource.createParams());
                }
                return result;
            }
        };

        abstract List<NameValuePair> parse(String name, Object value);
    }

    /**
     * Name of a getter method the parameter value is read from.
     *
     * @return name of the getter
     */
    String getterName() default "";

    /**
     * Name of parameter or http header.
     */
    String headerName() default "";

    /**
     * Http method parameter bundle to.
     */
    HttpMethod httpMethod() default HttpMethod.GET;

    /**
     * Is this parameter required.
     *
     * @return {@code true} if it's required.
     */
    boolean required() default false;

    /**
     * Type of parameter
     *
     * @return type of parameter. By default {@link Type#STRING}
     */
    Type type() default Type.STRING;

    /**
     * The same as {@link #httpMethod()}; a value other than GET in either one wins.
     */
    HttpMethod method() default HttpMethod.GET;

    /**
     * The same as {@link #headerName()}: the parameter or header name.
     */
    String name() default "";

    /**
     * The same as {@link #headerName()}.
     */
    String key() default "";

    /**
     * The same as {@link #headerName()}.
     */
    String header() default "";

    /**
     * The same as {@link #getterName()}.
     */
    String getter() default "";

    /**
     * Read the value through a getter: the one named, or else get + the field name.
     */
    boolean useGetter() default false;

    /**
     * The parameter may be absent; a null value leaves it out, as for every parameter.
     */
    boolean optional() default false;

    /**
     * The parameter goes after all the others, and its value is read through get + the field
     * name when such a getter exists.
     */
    boolean deleteInEnd() default false;
}
