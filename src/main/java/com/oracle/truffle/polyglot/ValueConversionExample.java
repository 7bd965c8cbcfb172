/*
 * Runs host values through inlined conversion nodes to guest form and back, printing each step,
 * then shows a String from another engine migrating and a List being refused. The three node
 * instances are static and shared, while each ConversionNode keeps their state in its own fields,
 * so every call passes this. main enters a context on the thread first and restores the previous
 * one in finally.
 */
package com.oracle.truffle.polyglot;

import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.InlineSupport.InlineTarget;
import com.oracle.truffle.api.dsl.InlineSupport.ReferenceField;
import com.oracle.truffle.api.nodes.Node;

import java.lang.invoke.MethodHandles;
import java.util.List;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;

/**
 * Passes host values to guest code and back through the three inlined conversion nodes.
 */
final class ValueConversionExample {

    /**
     * Owns the fields of the three inlined nodes: bits 0 to 1 of state belong to toHost, bits 2 to
     * 5 to toGuest and bits 6 to 13 to toGuestValues.
     */
    static final class ConversionNode extends Node {

        /**
         * findVarHandle resolves names in this lookup's class, so each field named below must be
         * declared in ConversionNode with exactly the given type, or class initialization fails.
         */
        private static final MethodHandles.Lookup LOOKUP = MethodHandles.lookup();
        private static final InlineSupport.StateField STATE = InlineSupport.StateField.create(LOOKUP, "state");
        /**
         * InlineTarget fields are read back by position, so their order must match what each node
         * expects. The three state ranges, bits 0 to 1, 2 to 5 and 6 to 13, never overlap within
         * the int.
         */
        private static final PolyglotLanguageContext.ToHostValueNode TO_HOST = PolyglotLanguageContextFactory.ToHostValueNodeGen.inline(InlineTarget.create(
                        PolyglotLanguageContext.ToHostValueNode.class, STATE.subUpdater(0, 2), ReferenceField.create(LOOKUP, "toHostCache", Object.class)));
        private static final PolyglotLanguageContext.ToGuestValueNode TO_GUEST = PolyglotLanguageContextFactory.ToGuestValueNodeGen.inline(InlineTarget.create(
                        PolyglotLanguageContext.ToGuestValueNode.class, STATE.subUpdater(2, 4), ReferenceField.create(LOOKUP, "toGuestValueCache", Node.class),
                        ReferenceField.create(LOOKUP, "toGuestCache", Object.class)));
        /**
         * For bits 6 to 13, setting 0x1FF keeps only 0xFF and shifts it left by 6, leaving bits 0
         * to 5 untouched.
         */
        private static final PolyglotLanguageContext.ToGuestValuesNode TO_GUEST_VALUES = PolyglotLanguageContextFactory.ToGuestValuesNodeGen.inline(InlineTarget.create(
                        PolyglotLanguageContext.ToGuestValuesNode.class, STATE.subUpdater(6, 8), ReferenceField.create(LOOKUP, "toGuestValuesValueCache", Node.class),
                        ReferenceField.create(LOOKUP, "toGuestValuesCache", Object.class), ReferenceField.create(LOOKUP, "toGuestValuesLengthCache", Node.class)));

        private int state;
        private Object toHostCache;
        private Node toGuestValueCache;
        private Object toGuestCache;
        private Node toGuestValuesValueCache;
        private Object toGuestValuesCache;
        private Node toGuestValuesLengthCache;

        Value toHost(PolyglotLanguageContext context, Object guestValue) {
            return (Value) TO_HOST.execute(this, context, guestValue);
        }

        Object toGuest(Object hostValue) {
            return TO_GUEST.execute(this, hostValue);
        }

        Object[] toGuest(Object[] hostValues) {
            return TO_GUEST_VALUES.execute(this, hostValues);
        }
    }

    public static void main(String[] args) {
        AbstractPolyglotImpl.APIAccess apiAccess = new AbstractPolyglotImpl.APIAccess();
        PolyglotLanguageContext context = new PolyglotLanguageContext(new PolyglotEngineImpl(apiAccess));
        PolyglotLanguageContext previous = PolyglotFastThreadLocals.enter(context);
        try {
            ConversionNode node = new ConversionNode();
            // toGuest keeps 42 and "text", turns null into NULL and unwraps the Value to "guest
            // text". The null forces a copy, so arguments itself stays as built.
            Object[] arguments = {42, "text", null, node.toHost(context, "guest text")};
            Object[] guestValues = node.toGuest(arguments);
            for (int i = 0; i < arguments.length; i++) {
                // NULL and a Value both print their receiver's text, so the null row reads null ->
                // guest null -> host null.
                System.out.println(arguments[i] + " -> guest " + guestValues[i] + " -> host " + node.toHost(context, guestValues[i]));
            }

            PolyglotLanguageContext otherContext = new PolyglotLanguageContext(new PolyglotEngineImpl(apiAccess));
            ConversionNode otherNode = new ConversionNode();
            // otherContext has its own engine, so this String crosses engines and migrates
            // unchanged.
            System.out.println("migrated: " + node.toGuest(otherNode.toHost(otherContext, "other text")));
            try {
                // A List is not a migrating class, so toGuest throws IllegalArgumentException.
                node.toGuest(otherNode.toHost(otherContext, List.of(1, 2)));
            } catch (IllegalArgumentException e) {
                System.out.println("refused: " + e.getMessage());
            }
        } finally {
            PolyglotFastThreadLocals.leave(previous);
        }
    }
}
