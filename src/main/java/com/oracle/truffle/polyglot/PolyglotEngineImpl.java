/*
 * Keeps an engine's APIAccess and hands out one PolyglotValueDispatch per receiver class, creating
 * it on the first lookup.
 */
package com.oracle.truffle.polyglot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.graalvm.polyglot.impl.AbstractPolyglotImpl;

final class PolyglotEngineImpl {

    private final AbstractPolyglotImpl.APIAccess apiAccess;
    private final Map<Class<?>, PolyglotValueDispatch> dispatches = new ConcurrentHashMap<>();

    PolyglotEngineImpl(AbstractPolyglotImpl.APIAccess apiAccess) {
        this.apiAccess = apiAccess;
    }

    AbstractPolyglotImpl.APIAccess getAPIAccess() {
        return apiAccess;
    }

    PolyglotValueDispatch lookupDispatch(Class<?> receiverClass) {
        // computeIfAbsent stores the first dispatch made for a class, so later lookups, even
        // racing ones, get that same instance.
        return dispatches.computeIfAbsent(receiverClass, PolyglotValueDispatch::new);
    }
}
