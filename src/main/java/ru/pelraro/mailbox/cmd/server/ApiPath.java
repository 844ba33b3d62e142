package ru.pelraro.mailbox.cmd.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The path of a command's request, one segment each; a segment written "{name}" takes the value
 * of the params field marked {@code @Param(httpMethod = HttpMethod.URL)} with that name. The
 * segments may be given as {@link #value()} or {@link #path()}.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiPath {

    String[] value() default {};

    String[] path() default {};

    /**
     * Reads the path of a command class from whichever of ApiPath, UrlPath or CommandTag (its
     * name, one segment) it carries.
     */
    final class Segments {

        private Segments() {
        }

        /**
         * The segments, or null when the class names no path. The nearest class that carries
         * one of the annotations gives them, so a subclass's path replaces its parent's.
         */
        public static String[] of(Class<?> commandClass) {
            for (Class<?> c = commandClass; c != null; c = c.getSuperclass()) {
                ApiPath apiPath = c.getDeclaredAnnotation(ApiPath.class);
                if (apiPath != null) {
                    return apiPath.value().length > 0 ? apiPath.value() : apiPath.path();
                }
                UrlPath urlPath = c.getDeclaredAnnotation(UrlPath.class);
                if (urlPath != null) {
                    return urlPath.segments().length > 0 ? urlPath.segments() : urlPath.pathSegments();
                }
                CommandTag tag = c.getDeclaredAnnotation(CommandTag.class);
                if (tag != null) {
                    return new String[]{tag.name()};
                }
            }
            return null;
        }
    }
}
