// Stand-in for the framework's annotation on factory methods that never return a default value.
package com.oracle.truffle.api.dsl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface NeverDefault {
}
