// Stand-in for the framework's compiler directives: nothing is compiled here.
package com.oracle.truffle.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public final class CompilerDirectives {

    private CompilerDirectives() {
    }

    public static void transferToInterpreterAndInvalidate() {
    }

    @Target(ElementType.FIELD)
    public @interface CompilationFinal {
    }

    @Target(ElementType.METHOD)
    public @interface TruffleBoundary {
    }
}
