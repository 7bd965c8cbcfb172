/*
 * Checks the conversion nodes against a context and a second context on another engine, both
 * sharing one APIAccess so that Values from either can be read back. Each test runs with context
 * entered on the thread. valueOf builds input Values through a throwaway ConversionNode. The tests
 * cover toHost wrapping, each path of the cached ToGuestValueNode, agreement of the cached,
 * inlined and uncached forms, and copy-on-change of argument arrays.
 */
package com.oracle.truffle.polyglot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.oracle.truffle.polyglot.ValueConversionExample.ConversionNode;

import java.util.List;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ValueConversionTest {

    private final AbstractPolyglotImpl.APIAccess apiAccess = new AbstractPolyglotImpl.APIAccess();
    private final PolyglotLanguageContext context = new PolyglotLanguageContext(new PolyglotEngineImpl(apiAccess));
    private final PolyglotLanguageContext otherContext = new PolyglotLanguageContext(new PolyglotEngineImpl(apiAccess));
    private PolyglotLanguageContext previous;

    /**
     * Entered before each test and restored after it, so a test's context never stays on the
     * thread for later code.
     */
    @Before
    public void enter() {
        previous = PolyglotFastThreadLocals.enter(context);
    }

    @After
    public void leave() {
        PolyglotFastThreadLocals.leave(previous);
    }

    /**
     * Uses a fresh node on each call, so building inputs never warms the cache of a node under
     * test.
     */
    private static Value valueOf(PolyglotLanguageContext valueContext, Object receiver) {
        return new ConversionNode().toHost(valueContext, receiver);
    }

    @Test
    public void toHostCachesThreeClassesThenTurnsGeneric() {
        ConversionNode node = new ConversionNode();
        // Four classes over five values, with String twice. Each Value must carry the receiver,
        // the context and the engine's single dispatch for that class.
        for (Object guestValue : new Object[]{"a", 1, 2.0, 'c', "b"}) {
            Value value = node.toHost(context, guestValue);
            assertSame(guestValue, apiAccess.getValueReceiver(value));
            assertSame(context, apiAccess.getValueContext(value));
            assertSame(context.getEngine().lookupDispatch(guestValue.getClass()), apiAccess.getValueDispatch(value));
            assertSame(guestValue.getClass(), ((PolyglotValueDispatch) apiAccess.getValueDispatch(value)).receiverClass);
        }
    }

    @Test
    public void cachedToGuestConvertsNullValuesAndMigrations() {
        PolyglotLanguageContext.ToGuestValueNode node = PolyglotLanguageContextFactory.ToGuestValueNodeGen.create();
        // A StringBuilder is neither a Value nor null, so it passes through.
        Object plain = new StringBuilder("plain");
        assertSame(PolyglotLanguageContext.NULL, node.execute(node, null));
        assertEquals("r", node.execute(node, valueOf(context, "r")));
        assertSame(plain, node.execute(node, plain));
        // otherContext's engine differs. The String migrates to "moved", while the List receiver
        // is refused with IllegalArgumentException.
        assertEquals("moved", node.execute(node, valueOf(otherContext, "moved")));
        assertThrows(IllegalArgumentException.class, () -> node.execute(node, valueOf(otherContext, List.of(1))));
    }

    @Test
    public void cachedToGuestUnwrapsValuesPastTheReceiverClassLimit() {
        PolyglotLanguageContext.ToGuestValueNode node = PolyglotLanguageContextFactory.ToGuestValueNodeGen.create();
        // Five receiver classes on one engine; each Value must unwrap to its own receiver object,
        // by identity.
        for (Object receiver : new Object[]{"s", 1, 2.0, List.of(3), 'c'}) {
            assertSame(receiver, node.execute(node, valueOf(context, receiver)));
        }
    }

    @Test
    public void cachedToGuestConvertsNullAndValuesOnceUncached() {
        PolyglotLanguageContext.ToGuestValueNode node = PolyglotLanguageContextFactory.ToGuestValueNodeGen.create();
        // Four plain host values come first, each returned as is; null and a Value afterwards must
        // still convert.
        for (Object hostValue : new Object[]{1, 2L, 3.0, new Object()}) {
            assertSame(hostValue, node.execute(node, hostValue));
        }
        assertSame(PolyglotLanguageContext.NULL, node.execute(node, null));
        assertEquals("r", node.execute(node, valueOf(context, "r")));
    }

    @Test
    public void inlinedAndUncachedToGuestMatchCached() {
        PolyglotLanguageContext.ToGuestValueNode cached = PolyglotLanguageContextFactory.ToGuestValueNodeGen.create();
        PolyglotLanguageContext.ToGuestValueNode uncached = PolyglotLanguageContextFactory.ToGuestValueNodeGen.getUncached();
        ConversionNode owner = new ConversionNode();
        // Covers each path: null, a same-engine Value, a plain object, a migrating Value and a
        // refused one. The uncached node runs with owner as its node.
        for (Object hostValue : new Object[]{null, valueOf(context, 7), "plain", valueOf(otherContext, "moved"), valueOf(otherContext, List.of(1))}) {
            Object expected = convert(() -> cached.execute(cached, hostValue));
            assertEquals(expected, convert(() -> owner.toGuest(hostValue)));
            assertEquals(expected, convert(() -> uncached.execute(owner, hostValue)));
        }
    }

    // The result, or the class of the IllegalArgumentException thrown instead.
    private static Object convert(java.util.function.Supplier<Object> conversion) {
        try {
            return conversion.get();
        } catch (IllegalArgumentException e) {
            return e.getClass();
        }
    }

    @Test
    public void toGuestValuesCopiesOnlyChangedArrays() {
        ConversionNode node = new ConversionNode();
        Value value = valueOf(context, "r");
        // empty keeps its identity. mixed becomes {"r", NULL, 3} in a copy, leaving mixed as
        // built. unchanged has no element altered, so the same array comes back. In pair the copy
        // starts at index 0, whose null becomes NULL.
        Object[] empty = {};
        assertSame(empty, node.toGuest(empty));
        Object[] mixed = {value, null, 3};
        assertArrayEquals(new Object[]{"r", PolyglotLanguageContext.NULL, 3}, node.toGuest(mixed));
        assertArrayEquals(new Object[]{value, null, 3}, mixed);
        Object[] unchanged = {1, "a", 2.0};
        assertSame(unchanged, node.toGuest(unchanged));
        Object[] pair = {null, value};
        assertArrayEquals(new Object[]{PolyglotLanguageContext.NULL, "r"}, node.toGuest(pair));
        assertArrayEquals(new Object[]{null, value}, pair);
    }
}
