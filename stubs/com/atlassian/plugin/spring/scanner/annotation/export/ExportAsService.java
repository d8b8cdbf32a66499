/*
 * Stand-in for the Atlassian plug-in host's annotation of the same name, which is not served by Maven Central.
 * The host reads it to export a Spring bean as an OSGi service; outside that host it only marks the class.
 */
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a component to be exported as a service under the given interfaces.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExportAsService {
    Class<?>[] value() default {};
}
