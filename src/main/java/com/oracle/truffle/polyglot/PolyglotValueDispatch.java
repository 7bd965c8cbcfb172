package com.oracle.truffle.polyglot;

/**
 * Serves the Values whose receivers are of one class.
 */
final class PolyglotValueDispatch {

    final Class<?> receiverClass;

    PolyglotValueDispatch(Class<?> receiverClass) {
        this.receiverClass = receiverClass;
    }
}
