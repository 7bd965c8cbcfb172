// Stand-in for the framework's host compiler directives: nothing is compiled here.
package com.oracle.truffle.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public final class HostCompilerDirectives {

    private HostCompilerDirectives() {
    }

    @Target(ElementType.METHOD)
    public @interface InliningRoot {
    }
}
