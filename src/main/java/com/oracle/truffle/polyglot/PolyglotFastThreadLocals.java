/*
 * Tracks the language context entered last on each thread. enter returns the context it replaces,
 * and the caller must hand that back to leave, as the callers here do in finally or @After.
 */
package com.oracle.truffle.polyglot;

import com.oracle.truffle.api.nodes.Node;

/**
 * The language context entered on the current thread.
 */
final class PolyglotFastThreadLocals {

    private static final ThreadLocal<PolyglotLanguageContext> CONTEXT = new ThreadLocal<>();

    private PolyglotFastThreadLocals() {
    }

    static PolyglotLanguageContext enter(PolyglotLanguageContext context) {
        PolyglotLanguageContext previous = CONTEXT.get();
        CONTEXT.set(context);
        return previous;
    }

    static void leave(PolyglotLanguageContext previous) {
        CONTEXT.set(previous);
    }

    static PolyglotEngineImpl getEngine(Node node) {
        // Throws NullPointerException when no context is entered on this thread.
        return CONTEXT.get().getEngine();
    }
}
