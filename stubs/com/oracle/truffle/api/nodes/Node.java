// Stand-in for the framework's node base class: it keeps no parent links, as nothing here reads them.
package com.oracle.truffle.api.nodes;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

public abstract class Node {

    public final <T extends Node> T insert(T child) {
        return child;
    }

    public final <T extends Node> T[] insert(T[] children) {
        return children;
    }

    @Target(ElementType.FIELD)
    public @interface Child {
    }

    @Target(ElementType.FIELD)
    public @interface Children {
    }
}
