/*
 * Converts values between host and guest form for one engine. ToHostValueNode wraps a guest value
 * in a Value that carries the context and the engine's dispatch for the value's class.
 * ToGuestValueNode maps null to NULL, unwraps the Values it accepts and passes other objects
 * through. ToGuestValuesNode applies that to each element of an array and copies the array only
 * when an element changes.
 */
package com.oracle.truffle.polyglot;

import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;

import java.util.Set;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;

final class PolyglotLanguageContext {

    /**
     * The guest null: guest values are never Java null.
     */
    static final Object NULL = new Object() {
        @Override
        public String toString() {
            // Printing the guest null gives null, and code tells it from Java null by identity
            // with NULL.
            return "null";
        }
    };

    private final PolyglotEngineImpl engine;

    PolyglotLanguageContext(PolyglotEngineImpl engine) {
        this.engine = engine;
    }

    PolyglotEngineImpl getEngine() {
        return engine;
    }

    abstract static class ToHostValueNode extends Node {

        abstract Object execute(Node node, PolyglotLanguageContext context, Object value);

        static PolyglotValueDispatch lookupDispatch(PolyglotLanguageContext context, Object value) {
            return context.getEngine().lookupDispatch(value.getClass());
        }

        /**
         * Uses the dispatch the caller already holds, so no map lookup happens on this path.
         */
        static Value doCached(PolyglotLanguageContext context, Object value, Class<?> cachedClass, PolyglotValueDispatch cachedDispatch) {
            return context.getEngine().getAPIAccess().newValue(cachedDispatch, context, value);
        }

        /**
         * Looks the dispatch up on every call; a Double, for example, gets the engine's Double
         * dispatch.
         */
        static Value doGeneric(PolyglotLanguageContext context, Object value) {
            return doCached(context, value, value.getClass(), lookupDispatch(context, value));
        }
    }

    abstract static class ToGuestValueNode extends Node {

        // Receivers that no engine owns, so they may pass from one engine to another.
        private static final Set<Class<?>> MIGRATING_CLASSES = Set.of(String.class, Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class, Float.class,
                        Double.class, NULL.getClass());

        abstract Object execute(Node node, Object value);

        static Object doNull(Node node, Object value) {
            return NULL;
        }

        /**
         * The caller supplies the engine to compare against and the Value's receiver with its
         * class. A Value of another engine passes only if that class is in MIGRATING_CLASSES, so a
         * String moves across while a List is refused.
         */
        static Object doValue(Node node, Value value, PolyglotEngineImpl engine, AbstractPolyglotImpl.APIAccess apiAccess, Object receiver, Class<?> cachedReceiverClass,
                        InlinedBranchProfile valueMigrationProfile) {
            // Engines are compared by identity, so two engines that share one APIAccess still
            // count as different.
            if (((PolyglotLanguageContext) apiAccess.getValueContext(value)).getEngine() == engine) {
                return receiver;
            }
            valueMigrationProfile.enter(node);
            // The cached class is matched exactly, not by subtype.
            if (MIGRATING_CLASSES.contains(cachedReceiverClass)) {
                return receiver;
            }
            throw new IllegalArgumentException("A value of another engine cannot be passed to this engine: " + value);
        }

        static Object doCached(Node node, Object value, Class<?> cachedReceiverClass) {
            return doUncached(node, value);
        }

        static Object doUncached(Node node, Object value) {
            // The uncached node converts null and Values as doNull and doValue do.
            if (value == null || value instanceof Value) {
                return PolyglotLanguageContextFactory.ToGuestValueNodeGen.getUncached().execute(node, value);
            }
            // Anything else, such as 42 or a StringBuilder, is returned unchanged as a guest
            // value.
            return value;
        }
    }

    abstract static class ToGuestValuesNode extends Node {

        abstract Object[] execute(Node node, Object[] values);

        /**
         * Returns the caller's array itself, with nothing converted.
         */
        static Object[] doZero(Object[] values) {
            return values;
        }

        /**
         * Each index has its own node from createArray, passed as its own owner. The loop count is
         * toGuestValues.length, fixed per node, and only that many elements of values are read.
         */
        @ExplodeLoop
        static Object[] doCached(Node node, Object[] values, ToGuestValueNode[] toGuestValues, InlinedBranchProfile needsCopyProfile) {
            Object[] newValues = values;
            for (int i = 0; i < toGuestValues.length; i++) {
                newValues = store(node, values, newValues, i, toGuestValues[i].execute(toGuestValues[i], values[i]), needsCopyProfile);
            }
            return newValues;
        }

        /**
         * One node, owned by the caller's node, converts every index, whatever the length of the
         * array.
         */
        static Object[] doGeneric(Node node, Object[] values, ToGuestValueNode toGuest, InlinedBranchProfile needsCopyProfile) {
            Object[] newValues = values;
            for (int i = 0; i < values.length; i++) {
                newValues = store(node, values, newValues, i, toGuest.execute(node, values[i]), needsCopyProfile);
            }
            return newValues;
        }

        // The caller's array is never written: the first changed element makes a copy.
        private static Object[] store(Node node, Object[] values, Object[] newValues, int index, Object guestValue, InlinedBranchProfile needsCopyProfile) {
            // Changes are judged by identity. For {value, null, 3}, index 0 yields the receiver,
            // so the array is cloned; index 1 writes NULL into the clone; index 2 keeps 3 and
            // writes nothing.
            if (guestValue == values[index]) {
                return newValues;
            }
            if (newValues == values) {
                needsCopyProfile.enter(node);
                newValues = values.clone();
            }
            newValues[index] = guestValue;
            return newValues;
        }

        static ToGuestValueNode[] createArray(int length) {
            ToGuestValueNode[] nodes = new ToGuestValueNode[length];
            for (int i = 0; i < length; i++) {
                nodes[i] = PolyglotLanguageContextFactory.ToGuestValueNodeGen.create();
            }
            return nodes;
        }
    }
}
