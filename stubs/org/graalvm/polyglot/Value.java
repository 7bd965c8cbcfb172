// Stand-in for the host's handle on a guest value; APIAccess makes and reads it.
package org.graalvm.polyglot;

public final class Value {

    public final Object dispatch;
    public final Object context;
    public final Object receiver;

    public Value(Object dispatch, Object context, Object receiver) {
        this.dispatch = dispatch;
        this.context = context;
        this.receiver = receiver;
    }

    @Override
    public String toString() {
        return String.valueOf(receiver);
    }
}
