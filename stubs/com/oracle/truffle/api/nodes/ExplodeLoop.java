// Stand-in for the framework's annotation on loops that compiled code unrolls: nothing is compiled here.
package com.oracle.truffle.api.nodes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface ExplodeLoop {
}
