// Stand-in for the framework's annotation on nodes that must not be replaced.
package com.oracle.truffle.api.nodes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface DenyReplace {
}
