// Stand-in for the framework's annotation on generated node classes.
package com.oracle.truffle.api.dsl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface GeneratedBy {

    Class<?> value();
}
