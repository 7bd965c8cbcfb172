/*
 * Provides the specializing node implementations for three conversions declared in
 * PolyglotLanguageContext: one value to a host value, one value to a guest value, and an array of
 * values to guest values. Each node packs its active specializations into an int of state bits.
 * execute tests those bits and the per-class cache lists, and on any miss it calls
 * executeAndSpecialize, which adds a cache entry or falls back to a generic or uncached path and
 * records the new bits. Cache lists are prepended with compareAndSet, so a thread that loses a
 * race rescans instead of dropping another thread's entry. The array converter embeds an inlined
 * single-value converter inside its own state field.
 */
package com.oracle.truffle.polyglot;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.HostCompilerDirectives;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.UnadoptableNode;
import com.oracle.truffle.api.profiles.InlinedBranchProfile;

import java.lang.invoke.MethodHandles;
import java.util.Objects;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;

/**
 * Holds only nested classes for ToHostValueNode, ToGuestValueNode and ToGuestValuesNode and has no
 * state of its own.
 */
@GeneratedBy(PolyglotLanguageContext.class)
final class PolyglotLanguageContextFactory {

    @GeneratedBy(PolyglotLanguageContext.ToHostValueNode.class)
    static final class ToHostValueNodeGen {

        /**
         * The target must supply a 2-bit state field and one reference field for the head of the
         * class cache list. Bit 0 marks doCached as active and bit 1 marks doGeneric.
         */
        @NeverDefault
        public static PolyglotLanguageContext.ToHostValueNode inline(
                        @InlineSupport.RequiredFields({@InlineSupport.RequiredField(value = InlineSupport.StateField.class, bits = 2), @InlineSupport.RequiredField(value = InlineSupport.ReferenceField.class, type = Object.class)}) InlineSupport.InlineTarget target) {
            return new Inlined(target);
        }

        @GeneratedBy(PolyglotLanguageContext.ToHostValueNode.class)
        @DenyReplace
        private static final class Inlined extends PolyglotLanguageContext.ToHostValueNode implements UnadoptableNode {

            private final InlineSupport.StateField stateField;
            private final InlineSupport.ReferenceField<CachedData> cachedCache;

            private Inlined(InlineSupport.InlineTarget target) {
                assert target.getTargetClass().isAssignableFrom(PolyglotLanguageContext.ToHostValueNode.class);
                // Claims the two state bits from required field 0. Required field 1 is the
                // reference slot that holds the CachedData list head.
                this.stateField = target.getState(0, 2);
                this.cachedCache = target.getReference(1, CachedData.class);
            }

            @Override
            @ExplodeLoop
            Object execute(Node $node, PolyglotLanguageContext context, Object value) {
                // State is read from the host node on every call, so a specialization made through
                // another call site that shares that node is seen here.
                int state_0 = stateField.get($node);
                // Zero means nothing has specialized yet, so the call skips both checks and goes
                // straight to specialization.
                if (state_0 != 0 /* is-state_0 doCached(PolyglotLanguageContext, Object, Class<?>, PolyglotValueDispatch) || doGeneric(PolyglotLanguageContext, Object) */) {
                    if ((state_0 & 0b1) != 0 /* is-active doCached(PolyglotLanguageContext, Object, Class<?>, PolyglotValueDispatch) */) {
                        // The list holds at most three entries, and @ExplodeLoop unrolls the walk
                        // into one class comparison per entry in compiled code.
                        for (CachedData cachedData = cachedCache.get($node); cachedData != null; cachedData = cachedData.next) {
                            // Uses exact class identity, so an instance of a subclass does not
                            // match an entry for its superclass and needs its own entry.
                            if (value.getClass() == cachedData.cachedClass) {
                                return doCached(context, value, cachedData.cachedClass, cachedData.cachedDispatch);
                            }
                        }
                    }
                    if ((state_0 & 0b10) != 0 /* is-active doGeneric(PolyglotLanguageContext, Object) */) {
                        return doGeneric(context, value);
                    }
                }
                // A miss means the state must change, so the compiled code that assumed the old
                // state is invalidated before specializing in the interpreter.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize($node, context, value);
            }

            /**
             * Chooses and records a specialization for a value that the fast path could not
             * handle. For example, a first call with a String finds state 0 and an empty list, so
             * it adds an entry, sets bit 0 and runs doCached. With three classes cached, a fourth
             * class finds a list length of 3, so the guard fails. The code then clears the list,
             * replaces bit 0 with bit 1 (state becomes 0b10) and runs doGeneric from then on.
             */
            private Object executeAndSpecialize(Node $node, PolyglotLanguageContext context, Object value) {
                int state_0 = stateField.get($node);
                // Once doGeneric is active the cache is never consulted or rebuilt again, because
                // nothing in this class clears bit 1.
                if ((state_0 & 0x2) == 0 /* is-not doGeneric(PolyglotLanguageContext, Object) */) {
                    while (true) {
                        int cachedLength_ = 0;
                        // A volatile read ensures entries that other threads published with
                        // compareAndSet are visible before this thread scans or extends the list.
                        CachedData cachedData_ = this.cachedCache.getVolatile($node);
                        CachedData currentCached_ = cachedData_;
                        while (currentCached_ != null) {
                            if (value.getClass() == currentCached_.cachedClass) {
                                break;
                            }
                            cachedLength_++;
                            currentCached_ = currentCached_.next;
                        }
                        boolean guard_ = false;
                        if (currentCached_ == null) {
                            Class<?> cachedClass = value.getClass();
                            if (value.getClass() == cachedClass) {
                                // Caps the list at three classes. cachedLength_ counts the entries
                                // scanned, so a miss with three present fails here.
                                guard_ = cachedLength_ < 3;
                            }
                            if (guard_) {
                                // The new entry points at the head read earlier, so the existing
                                // list stays intact and becomes the new entry's tail.
                                currentCached_ = new CachedData(cachedData_);
                                currentCached_.cachedClass = cachedClass;
                                // The dispatch is looked up once per class and reused by every
                                // later value of that class that hits this entry.
                                PolyglotValueDispatch cachedDispatch__ = PolyglotLanguageContext.ToHostValueNode.lookupDispatch(context, value);
                                // A null dispatch throws NullPointerException instead of being
                                // cached, because a null in the entry would be indistinguishable
                                // from an unset one.
                                Objects.requireNonNull(cachedDispatch__, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                                currentCached_.cachedDispatch = cachedDispatch__;
                                // If another thread replaced the head since the volatile read,
                                // this entry is dropped and the outer loop rescans, so a
                                // concurrently added entry for the same class can be found instead
                                // of duplicated.
                                if (!this.cachedCache.compareAndSet($node, cachedData_, currentCached_)) {
                                    continue;
                                }
                            }
                        }
                        if (currentCached_ != null) {
                            int oldState_ = state_0;
                            state_0 = state_0 | 0x1 /* add-active doCached(PolyglotLanguageContext, Object, Class<?>, PolyglotValueDispatch) */;
                            // The state is written only when bit 0 is newly set, which avoids
                            // redundant stores on the common path of hitting an existing entry.
                            if (oldState_ != state_0) {
                                stateField.set($node, state_0);
                            }
                            return doCached(context, value, currentCached_.cachedClass, currentCached_.cachedDispatch);
                        }
                        break;
                    }
                }
                {
                    // Dropping the list releases the cached classes and dispatches, since
                    // doGeneric never reads them.
                    this.cachedCache.set($node, null);
                    // Masking with 0xfffffffe clears bit 0 so the fast path stops walking the
                    // now-empty list.
                    state_0 = (state_0 & 0xfffffffe /* remove-active doCached(PolyglotLanguageContext, Object, Class<?>, PolyglotValueDispatch) */) | 0x2 /* add-active doGeneric(PolyglotLanguageContext, Object) */;
                    stateField.set($node, state_0);
                    return doGeneric(context, value);
                }
            }

        }

        @GeneratedBy(PolyglotLanguageContext.ToHostValueNode.class)
        @DenyReplace
        private static final class CachedData implements DSLSupport.SpecializationDataNode {

            @CompilerDirectives.CompilationFinal final PolyglotLanguageContextFactory.ToHostValueNodeGen.CachedData next;
            @CompilerDirectives.CompilationFinal Class<?> cachedClass;
            @CompilerDirectives.CompilationFinal PolyglotValueDispatch cachedDispatch;

            CachedData(PolyglotLanguageContextFactory.ToHostValueNodeGen.CachedData next) {
                this.next = next;
            }

        }
    }

    @GeneratedBy(PolyglotLanguageContext.ToGuestValueNode.class)
    static final class ToGuestValueNodeGen extends PolyglotLanguageContext.ToGuestValueNode {

        /**
         * Describes the valueState field inside each ValueData entry, reached through
         * ValueData.lookup because the field is private.
         */
        private static final InlineSupport.StateField VALUE_STATE_UPDATER = InlineSupport.StateField.create(ValueData.lookup(), "valueState");
        /**
         * One static profile serves every entry. Its state is bit 0 of the valueState of whichever
         * ValueData node is passed to doValue, so each cached receiver class gets its own profile
         * bit.
         */
        private static final InlinedBranchProfile INLINED_VALUE_MIGRATION_PROFILE = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, VALUE_STATE_UPDATER.subUpdater(0, 1)));
        @CompilerDirectives.CompilationFinal private int stateBits;
        /**
         * Declared as a child so that ValueData entries, which are nodes, are adopted into this
         * node's tree when inserted.
         */
        @Node.Child @InlineSupport.UnsafeAccessedField private ToGuestValueNodeGen.ValueData valueCache;
        static final InlineSupport.ReferenceField<ValueData> VALUE_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "valueCache", ValueData.class);
        /**
         * Holds plain CachedData objects rather than nodes, so a reference updater is used for
         * compareAndSet without adoption.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private ToGuestValueNodeGen.CachedData cachedCache;
        static final InlineSupport.ReferenceField<CachedData> CACHED_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "cachedCache", CachedData.class);
        /**
         * Shared instance returned by getUncached. It carries no per-caller state.
         */
        private static final PolyglotLanguageContextFactory.ToGuestValueNodeGen.Uncached UNCACHED = new PolyglotLanguageContextFactory.ToGuestValueNodeGen.Uncached();

        private ToGuestValueNodeGen() {
        }

        @HostCompilerDirectives.InliningRoot
        @ExplodeLoop
        @Override
        Object execute(Node $node, Object value) {
            // Reads the plain stateBits field. Only specialization writes it, and only after
            // invalidating compiled code.
            int state_0 = stateBits;
            if (state_0 != 0 /* is-state_0 doNull(Node, Object) || doValue(Node, Value, PolyglotEngineImpl, APIAccess, Object, Class<?>, InlinedBranchProfile) || doCached(Node, Object, Class<?>) || doUncached(Node, Object) */) {
                if ((state_0 & 0b1) != 0 /* is-active doNull(Node, Object) */ && value == null) {
                    return doNull(this, value);
                }
                if ((state_0 & 0b10) != 0 /* is-active doValue(Node, Value, PolyglotEngineImpl, APIAccess, Object, Class<?>, InlinedBranchProfile) */ && value instanceof Value) {
                    Value assignedValue_ = (Value) value;
                    // For each ValueData, the engine is resolved from the entry node itself, the
                    // receiver is unwrapped from the Value with that engine's APIAccess, and the
                    // receiver's class is compared with the entry's class.
                    for (ValueData s1_ = this.valueCache; s1_ != null; s1_ = s1_.next) {
                        PolyglotEngineImpl assignedEngine_ = PolyglotFastThreadLocals.getEngine(s1_);
                        AbstractPolyglotImpl.APIAccess assignedApiAccess_ = assignedEngine_.getAPIAccess();
                        Object assignedReceiver_ = assignedApiAccess_.getValueReceiver(assignedValue_);
                        if (assignedReceiver_.getClass() == s1_.cachedReceiverClass) {
                            // The entry s1_ is passed as the node so the migration profile reads
                            // and writes that entry's valueState.
                            return doValue(s1_, assignedValue_, assignedEngine_, assignedApiAccess_, assignedReceiver_, s1_.cachedReceiverClass, INLINED_VALUE_MIGRATION_PROFILE);
                        }
                    }
                }
                if ((state_0 & 0b1100) != 0 /* is-active doCached(Node, Object, Class<?>) || doUncached(Node, Object) */) {
                    // The null check keeps getClass from failing when a null arrives before doNull
                    // has been activated.
                    if ((state_0 & 0b100) != 0 /* is-active doCached(Node, Object, Class<?>) */ && value != null) {
                        for (CachedData s2_ = this.cachedCache; s2_ != null; s2_ = s2_.next) {
                            if (value.getClass() == s2_.cachedReceiverClass) {
                                return doCached(this, value, s2_.cachedReceiverClass);
                            }
                        }
                    }
                    if ((state_0 & 0b1000) != 0 /* is-active doUncached(Node, Object) */) {
                        return doUncached(this, value);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            // Reached when no active specialization accepts the value, including the very first
            // call when the state is 0.
            return executeAndSpecialize($node, value);
        }

        /**
         * Picks a specialization in priority order. Null always selects doNull. A Value tries the
         * ValueData cache keyed by receiver class. Anything left, including a Value whose receiver
         * classes overflowed, tries the class cache keyed by the object's own class, and falls
         * back to doUncached. For example, four distinct host classes in turn fill three cached
         * entries, then the fourth switches the node to doUncached.
         */
        private Object executeAndSpecialize(Node $node, Object value) {
            int state_0 = stateBits;
            if (value == null) {
                state_0 = state_0 | 0b1 /* add-active doNull(Node, Object) */;
                this.stateBits = state_0;
                return doNull(this, value);
            }
            {
                Object assignedReceiver_ = null;
                AbstractPolyglotImpl.APIAccess assignedApiAccess_ = null;
                PolyglotEngineImpl assignedEngine_ = null;
                Value assignedValue_ = null;
                if (value instanceof Value) {
                    assignedValue_ = (Value) value;
                    // Labeled so a lost compareAndSet can restart the whole scan with a fresh
                    // head.
                    s1_: while (true) {
                        int s1_length_ = 0;
                        ToGuestValueNodeGen.ValueData s1_original_ = VALUE_CACHE_UPDATER.getVolatile(this);
                        ToGuestValueNodeGen.ValueData s1_ = s1_original_;
                        while (s1_ != null) {
                            assignedEngine_ = PolyglotFastThreadLocals.getEngine(s1_);
                            assignedApiAccess_ = assignedEngine_.getAPIAccess();
                            assignedReceiver_ = assignedApiAccess_.getValueReceiver(assignedValue_);
                            if (assignedReceiver_.getClass() == s1_.cachedReceiverClass) {
                                break;
                            }
                            s1_length_++;
                            s1_ = s1_.next;
                        }
                        if (s1_ == null) {
                            // The entry is inserted and adopted before the guard because the
                            // engine lookup and receiver unwrap below go through this node. If the
                            // guard fails, s1_ becomes null and the list head is left unchanged.
                            s1_ = insert(new ToGuestValueNodeGen.ValueData(s1_original_));
                            assignedEngine_ = PolyglotFastThreadLocals.getEngine(s1_);
                            assignedApiAccess_ = assignedEngine_.getAPIAccess();
                            assignedReceiver_ = assignedApiAccess_.getValueReceiver(assignedValue_);
                            s1_guard: {
                                Class<?> cachedReceiverClass_ = assignedReceiver_.getClass();
                                // Caps the receiver-class list at three entries. On a fourth
                                // receiver class the Value falls through to the class cache below.
                                if (assignedReceiver_.getClass() != cachedReceiverClass_ || !(s1_length_ < 3)) {
                                    s1_ = null;
                                    break s1_guard;
                                }
                                s1_.cachedReceiverClass = cachedReceiverClass_;
                                // Losing the race restarts at s1_, which rereads the head and
                                // rescans, so the entry built here is not linked.
                                if (!VALUE_CACHE_UPDATER.compareAndSet(this, s1_original_, s1_)) {
                                    continue s1_;
                                }
                                state_0 = state_0 | 0b10 /* add-active doValue(Node, Value, PolyglotEngineImpl, APIAccess, Object, Class<?>, InlinedBranchProfile) */;
                                this.stateBits = state_0;
                            }
                        }
                        // Reached both on a hit for an existing entry and after publishing a new
                        // one. Only the hit path can still need the bit set.
                        if (s1_ != null) {
                            int oldState_ = state_0;
                            state_0 = state_0 | 0b10 /* add-active doValue(Node, Value, PolyglotEngineImpl, APIAccess, Object, Class<?>, InlinedBranchProfile) */;
                            if (oldState_ != state_0) {
                                this.stateBits = state_0;
                            }
                            return doValue(s1_, assignedValue_, assignedEngine_, assignedApiAccess_, assignedReceiver_, s1_.cachedReceiverClass, INLINED_VALUE_MIGRATION_PROFILE);
                        }
                        break s1_;
                    }
                }
                // Once doUncached is active the class cache is abandoned, so both new and cached
                // classes go straight to doUncached.
                if ((state_0 & 0b1000 /* is-not doUncached(Node, Object) */) == 0) {
                    s2_: while (true) {
                        int s2_length_ = 0;
                        ToGuestValueNodeGen.CachedData s2_original_ = CACHED_CACHE_UPDATER.getVolatile(this);
                        ToGuestValueNodeGen.CachedData s2_ = s2_original_;
                        while (s2_ != null) {
                            // For a Value that missed the receiver cache, this compares the Value
                            // object's own class, not its receiver's class.
                            if (value.getClass() == s2_.cachedReceiverClass) {
                                break;
                            }
                            s2_length_++;
                            s2_ = s2_.next;
                        }
                        if (s2_ == null) {
                            s2_guard: {
                                Class<?> cachedReceiverClass_ = value.getClass();
                                // Caps the class cache at three entries. A fourth class fails the
                                // guard and leaves s2_ null, leading to doUncached.
                                if (value.getClass() != cachedReceiverClass_ || !(s2_length_ < 3)) {
                                    break s2_guard;
                                }
                                s2_ = new CachedData(s2_original_);
                                s2_.cachedReceiverClass = cachedReceiverClass_;
                                if (!CACHED_CACHE_UPDATER.compareAndSet(this, s2_original_, s2_)) {
                                    continue s2_;
                                }
                                state_0 = state_0 | 0b100 /* add-active doCached(Node, Object, Class<?>) */;
                                this.stateBits = state_0;
                            }
                        }
                        if (s2_ != null) {
                            int oldState_ = state_0;
                            state_0 = state_0 | 0b100 /* add-active doCached(Node, Object, Class<?>) */;
                            if (oldState_ != state_0) {
                                this.stateBits = state_0;
                            }
                            return doCached(this, value, s2_.cachedReceiverClass);
                        }
                        break s2_;
                    }
                }
                {
                    // Masking with 0xfffffffb clears doCached while keeping the doNull and doValue
                    // bits, so those paths still take precedence over doUncached.
                    CACHED_CACHE_UPDATER.set(this, null);
                    state_0 = (state_0 & 0xfffffffb /* remove-active doCached(Node, Object, Class<?>) */) | 0b1000 /* add-active doUncached(Node, Object) */;
                    this.stateBits = state_0;
                    return doUncached(this, value);
                }
            }
        }

        @NeverDefault
        public static PolyglotLanguageContext.ToGuestValueNode create() {
            return new ToGuestValueNodeGen();
        }

        /**
         * The target must supply 4 state bits, a Node reference for the ValueData chain (a node,
         * so it can be adopted) and an Object reference for the plain CachedData list.
         */
        @NeverDefault
        public static PolyglotLanguageContext.ToGuestValueNode inline(
                        @InlineSupport.RequiredFields({@InlineSupport.RequiredField(value = InlineSupport.StateField.class, bits = 4), @InlineSupport.RequiredField(value = InlineSupport.ReferenceField.class, type = Node.class), @InlineSupport.RequiredField(value = InlineSupport.ReferenceField.class, type = Object.class)}) InlineSupport.InlineTarget target) {
            return new Inlined(target);
        }

        @NeverDefault
        public static PolyglotLanguageContext.ToGuestValueNode getUncached() {
            return UNCACHED;
        }

        @GeneratedBy(PolyglotLanguageContext.ToGuestValueNode.class)
        @DenyReplace
        private static final class Inlined extends PolyglotLanguageContext.ToGuestValueNode implements UnadoptableNode {

            private final InlineSupport.StateField stateField;
            private final InlineSupport.ReferenceField<ValueData> valueCache;
            private final InlineSupport.ReferenceField<CachedData> cachedCache;

            private Inlined(InlineSupport.InlineTarget target) {
                assert target.getTargetClass().isAssignableFrom(PolyglotLanguageContext.ToGuestValueNode.class);
                // Takes state bits from required field 0, the ValueData head from field 1 and the
                // CachedData head from field 2, matching the order declared in inline.
                this.stateField = target.getState(0, 4);
                this.valueCache = target.getReference(1, ValueData.class);
                this.cachedCache = target.getReference(2, CachedData.class);
            }

            @Override
            @ExplodeLoop
            Object execute(Node $node, Object value) {
                int state_0 = stateField.get($node);
                if (state_0 != 0 /* is-state_0 doNull(Node, Object) || doValue(Node, Value, PolyglotEngineImpl, APIAccess, Object, Class<?>, InlinedBranchProfile) || doCached(Node, Object, Class<?>) || doUncached(Node, Object) */) {
                    if ((state_0 & 0b1) != 0 /* is-active doNull(Node, Object) */ && value == null) {
                        return doNull($node, value);
                    }
                    if ((state_0 & 0b10) != 0 /* is-active doValue(Node, Value, PolyglotEngineImpl, APIAccess, Object, Class<?>, InlinedBranchProfile) */ && value instanceof Value) {
                        Value assignedValue_ = (Value) value;
                        // A plain read suffices on the fast path. Specialization uses getVolatile
                        // and compareAndSet on the same slot.
                        for (ValueData s1_ = this.valueCache.get($node); s1_ != null; s1_ = s1_.next) {
                            PolyglotEngineImpl assignedEngine_ = PolyglotFastThreadLocals.getEngine(s1_);
                            AbstractPolyglotImpl.APIAccess assignedApiAccess_ = assignedEngine_.getAPIAccess();
                            Object assignedReceiver_ = assignedApiAccess_.getValueReceiver(assignedValue_);
                            if (assignedReceiver_.getClass() == s1_.cachedReceiverClass) {
                                // As in the standalone node, the matching entry serves as the
                                // profile's node so the migration bit lives in that entry.
                                return doValue(s1_, assignedValue_, assignedEngine_, assignedApiAccess_, assignedReceiver_, s1_.cachedReceiverClass, INLINED_VALUE_MIGRATION_PROFILE);
                            }
                        }
                    }
                    if ((state_0 & 0b1100) != 0 /* is-active doCached(Node, Object, Class<?>) || doUncached(Node, Object) */) {
                        if ((state_0 & 0b100) != 0 /* is-active doCached(Node, Object, Class<?>) */ && value != null) {
                            for (CachedData s2_ = this.cachedCache.get($node); s2_ != null; s2_ = s2_.next) {
                                if (value.getClass() == s2_.cachedReceiverClass) {
                                    return doCached($node, value, s2_.cachedReceiverClass);
                                }
                            }
                        }
                        if ((state_0 & 0b1000) != 0 /* is-active doUncached(Node, Object) */) {
                            return doUncached($node, value);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize($node, value);
            }

            private Object executeAndSpecialize(Node $node, Object value) {
                int state_0 = stateField.get($node);
                if (value == null) {
                    state_0 = state_0 | 0b1 /* add-active doNull(Node, Object) */;
                    stateField.set($node, state_0);
                    return doNull($node, value);
                }
                {
                    Object assignedReceiver_ = null;
                    AbstractPolyglotImpl.APIAccess assignedApiAccess_ = null;
                    PolyglotEngineImpl assignedEngine_ = null;
                    Value assignedValue_ = null;
                    if (value instanceof Value) {
                        assignedValue_ = (Value) value;
                        s1_: while (true) {
                            int s1_length_ = 0;
                            ToGuestValueNodeGen.ValueData s1_original_ = this.valueCache.getVolatile($node);
                            ToGuestValueNodeGen.ValueData s1_ = s1_original_;
                            while (s1_ != null) {
                                assignedEngine_ = PolyglotFastThreadLocals.getEngine(s1_);
                                assignedApiAccess_ = assignedEngine_.getAPIAccess();
                                assignedReceiver_ = assignedApiAccess_.getValueReceiver(assignedValue_);
                                if (assignedReceiver_.getClass() == s1_.cachedReceiverClass) {
                                    break;
                                }
                                s1_length_++;
                                s1_ = s1_.next;
                            }
                            if (s1_ == null) {
                                // Because the inlined node itself cannot be adopted, the entry is
                                // inserted under the host node so it has a parent for the engine
                                // lookup.
                                s1_ = $node.insert(new ToGuestValueNodeGen.ValueData(s1_original_));
                                assignedEngine_ = PolyglotFastThreadLocals.getEngine(s1_);
                                assignedApiAccess_ = assignedEngine_.getAPIAccess();
                                assignedReceiver_ = assignedApiAccess_.getValueReceiver(assignedValue_);
                                s1_guard: {
                                    Class<?> cachedReceiverClass_ = assignedReceiver_.getClass();
                                    if (assignedReceiver_.getClass() != cachedReceiverClass_ || !(s1_length_ < 3)) {
                                        s1_ = null;
                                        break s1_guard;
                                    }
                                    s1_.cachedReceiverClass = cachedReceiverClass_;
                                    // The compareAndSet targets the slot in the host node, so two
                                    // call sites sharing that host node also share this list and
                                    // its races.
                                    if (!this.valueCache.compareAndSet($node, s1_original_, s1_)) {
                                        continue s1_;
                                    }
                                    state_0 = state_0 | 0b10 /* add-active doValue(Node, Value, PolyglotEngineImpl, APIAccess, Object, Class<?>, InlinedBranchProfile) */;
                                    stateField.set($node, state_0);
                                }
                            }
                            if (s1_ != null) {
                                int oldState_ = state_0;
                                state_0 = state_0 | 0b10 /* add-active doValue(Node, Value, PolyglotEngineImpl, APIAccess, Object, Class<?>, InlinedBranchProfile) */;
                                if (oldState_ != state_0) {
                                    stateField.set($node, state_0);
                                }
                                return doValue(s1_, assignedValue_, assignedEngine_, assignedApiAccess_, assignedReceiver_, s1_.cachedReceiverClass, INLINED_VALUE_MIGRATION_PROFILE);
                            }
                            break s1_;
                        }
                    }
                    // The doUncached bit is checked after the Value path, so a Value that missed
                    // its receiver cache still reaches the class cache until doUncached is active.
                    if ((state_0 & 0b1000 /* is-not doUncached(Node, Object) */) == 0) {
                        s2_: while (true) {
                            int s2_length_ = 0;
                            ToGuestValueNodeGen.CachedData s2_original_ = this.cachedCache.getVolatile($node);
                            ToGuestValueNodeGen.CachedData s2_ = s2_original_;
                            while (s2_ != null) {
                                if (value.getClass() == s2_.cachedReceiverClass) {
                                    break;
                                }
                                s2_length_++;
                                s2_ = s2_.next;
                            }
                            if (s2_ == null) {
                                s2_guard: {
                                    Class<?> cachedReceiverClass_ = value.getClass();
                                    if (value.getClass() != cachedReceiverClass_ || !(s2_length_ < 3)) {
                                        break s2_guard;
                                    }
                                    s2_ = new CachedData(s2_original_);
                                    s2_.cachedReceiverClass = cachedReceiverClass_;
                                    if (!this.cachedCache.compareAndSet($node, s2_original_, s2_)) {
                                        continue s2_;
                                    }
                                    state_0 = state_0 | 0b100 /* add-active doCached(Node, Object, Class<?>) */;
                                    stateField.set($node, state_0);
                                }
                            }
                            if (s2_ != null) {
                                int oldState_ = state_0;
                                state_0 = state_0 | 0b100 /* add-active doCached(Node, Object, Class<?>) */;
                                if (oldState_ != state_0) {
                                    stateField.set($node, state_0);
                                }
                                return doCached($node, value, s2_.cachedReceiverClass);
                            }
                            break s2_;
                        }
                    }
                    {
                        // Clearing the host node's slot releases cached classes for that host
                        // only. The ValueData chain stays, because the doValue path is still
                        // active.
                        this.cachedCache.set($node, null);
                        state_0 = (state_0 & 0xfffffffb /* remove-active doCached(Node, Object, Class<?>) */) | 0b1000 /* add-active doUncached(Node, Object) */;
                        stateField.set($node, state_0);
                        return doUncached($node, value);
                    }
                }
            }

        }

        @GeneratedBy(PolyglotLanguageContext.ToGuestValueNode.class)
        @DenyReplace
        private static final class ValueData extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child ValueData next;
            /**
             * Holds the migration profile state in bit 0, written through VALUE_STATE_UPDATER.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int valueState;
            @CompilerDirectives.CompilationFinal Class<?> cachedReceiverClass;

            ValueData(PolyglotLanguageContextFactory.ToGuestValueNodeGen.ValueData next) {
                this.next = next;
            }

            /**
             * Supplies a Lookup with private access to valueState for the static StateField.create
             * in the enclosing class.
             */
            private static MethodHandles.Lookup lookup() {
                return MethodHandles.lookup();
            }

        }

        @GeneratedBy(PolyglotLanguageContext.ToGuestValueNode.class)
        @DenyReplace
        private static final class CachedData implements DSLSupport.SpecializationDataNode {

            @CompilerDirectives.CompilationFinal final PolyglotLanguageContextFactory.ToGuestValueNodeGen.CachedData next;
            @CompilerDirectives.CompilationFinal Class<?> cachedReceiverClass;

            CachedData(PolyglotLanguageContextFactory.ToGuestValueNodeGen.CachedData next) {
                this.next = next;
            }

        }

        @GeneratedBy(PolyglotLanguageContext.ToGuestValueNode.class)
        @DenyReplace
        private static final class Uncached extends PolyglotLanguageContext.ToGuestValueNode implements UnadoptableNode {

            @CompilerDirectives.TruffleBoundary
            @Override
            Object execute(Node $node, Object value) {
                if (value == null) {
                    return doNull($node, value);
                }
                if (value instanceof Value) {
                    Value assignedValue_ = (Value) value;
                    if (PolyglotFastThreadLocals.getEngine($node).getAPIAccess().getValueReceiver(assignedValue_).getClass() == PolyglotFastThreadLocals.getEngine($node).getAPIAccess().getValueReceiver(
                                    assignedValue_).getClass()) {
                        // The engine is resolved from $node on each call, and
                        // InlinedBranchProfile.getUncached is used because there is no state field
                        // to hold a profile bit.
                        return doValue($node, assignedValue_, PolyglotFastThreadLocals.getEngine($node), PolyglotFastThreadLocals.getEngine($node).getAPIAccess(), PolyglotFastThreadLocals.getEngine(
                                        $node).getAPIAccess().getValueReceiver(assignedValue_),
                                        PolyglotFastThreadLocals.getEngine($node).getAPIAccess().getValueReceiver(assignedValue_).getClass(), InlinedBranchProfile.getUncached());
                    }
                }
                // Every non-null value that is not a Value ends here.
                return doUncached($node, value);
            }

        }
    }

    @GeneratedBy(PolyglotLanguageContext.ToGuestValuesNode.class)
    static final class ToGuestValuesNodeGen {

        /**
         * Reference fields 1 and 2 are passed through to the embedded ToGuestValueNode as its
         * ValueData and CachedData slots. Field 3 holds this node's CachedData, which is a Node so
         * its converter array can be adopted.
         */
        @NeverDefault
        public static PolyglotLanguageContext.ToGuestValuesNode inline(
                        @InlineSupport.RequiredFields({@InlineSupport.RequiredField(value = InlineSupport.StateField.class, bits = 8), @InlineSupport.RequiredField(value = InlineSupport.ReferenceField.class, type = Node.class), @InlineSupport.RequiredField(value = InlineSupport.ReferenceField.class, type = Object.class), @InlineSupport.RequiredField(value = InlineSupport.ReferenceField.class, type = Node.class)}) InlineSupport.InlineTarget target) {
            return new Inlined(target);
        }

        @GeneratedBy(PolyglotLanguageContext.ToGuestValuesNode.class)
        @DenyReplace
        private static final class Inlined extends PolyglotLanguageContext.ToGuestValuesNode implements UnadoptableNode {

            private final InlineSupport.StateField stateField;
            private final InlineSupport.ReferenceField<Node> toGuestField1;
            private final InlineSupport.ReferenceField<Object> toGuestField2;
            private final InlineSupport.ReferenceField<CachedData> cachedCache;
            private final InlinedBranchProfile needsCopyProfile;
            /**
             * An embedded single-value converter used only by doGeneric, which applies it to every
             * element regardless of array length.
             */
            private final PolyglotLanguageContext.ToGuestValueNode toGuest;

            private Inlined(InlineSupport.InlineTarget target) {
                assert target.getTargetClass().isAssignableFrom(PolyglotLanguageContext.ToGuestValuesNode.class);
                this.stateField = target.getState(0, 8);
                this.toGuestField1 = target.getReference(1, Node.class);
                this.toGuestField2 = target.getReference(2, Object.class);
                this.cachedCache = target.getReference(3, CachedData.class);
                // The copy profile uses bit 3 of this node's state.
                this.needsCopyProfile = InlinedBranchProfile.inline(InlineSupport.InlineTarget.create(InlinedBranchProfile.class, stateField.subUpdater(3, 1)));
                // The nested converter gets bits 4 to 7, exactly the 4 bits its inline method
                // requires, and the two reference fields in the Node-then-Object order that method
                // declares.
                this.toGuest = PolyglotLanguageContextFactory.ToGuestValueNodeGen.inline(InlineSupport.InlineTarget.create(PolyglotLanguageContext.ToGuestValueNode.class, stateField.subUpdater(4, 4),
                                toGuestField1, toGuestField2));
            }

            @Override
            Object[] execute(Node $node, Object[] values) {
                int state_0 = stateField.get($node);
                // Tests only bits 0 to 2. The profile bit and the nested converter's bits can be
                // set without any array specialization being active.
                if ((state_0 & 0b111) != 0 /* is-state_0 doZero(Object[]) || doCached(Node, Object[], PolyglotLanguageContext.ToGuestValueNode[], InlinedBranchProfile) || doGeneric(Node, Object[], ToGuestValueNode, InlinedBranchProfile) */) {
                    // doZero runs only while its bit is still set. It is cleared once doCached or
                    // doGeneric activates.
                    if ((state_0 & 0b1) != 0 /* is-active doZero(Object[]) */ && values.length == 0) {
                        return PolyglotLanguageContext.ToGuestValuesNode.doZero(values);
                    }
                    if ((state_0 & 0b10) != 0 /* is-active doCached(Node, Object[], PolyglotLanguageContext.ToGuestValueNode[], InlinedBranchProfile) */) {
                        CachedData cachedData = this.cachedCache.get($node);
                        // At most one entry exists, so this loop runs at most once and acts as an
                        // if. A length mismatch breaks out to the generic check.
                        while (cachedData != null) {
                            // The cached array of per-position converters is keyed by length
                            // alone, so any array of that length reuses the same converters.
                            if (values.length == cachedData.toGuestValues.length) {
                                return PolyglotLanguageContext.ToGuestValuesNode.doCached($node, values, cachedData.toGuestValues, this.needsCopyProfile);
                            }
                            break;
                        }
                    }
                    if ((state_0 & 0b100) != 0 /* is-active doGeneric(Node, Object[], ToGuestValueNode, InlinedBranchProfile) */) {
                        return PolyglotLanguageContext.ToGuestValuesNode.doGeneric($node, values, toGuest, this.needsCopyProfile);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize($node, values);
            }

            /**
             * For example, a first call with an empty array sets bit 0 and returns through doZero.
             * A later call of length 2 creates two converters, clears bit 0 and sets bit 1, giving
             * state 0b10. A call of length 3 then fails the one-entry limit, so the cache is
             * cleared and bits 0 and 1 are replaced by bit 2.
             */
            private Object[] executeAndSpecialize(Node $node, Object[] values) {
                int state_0 = stateField.get($node);
                // Once doCached or doGeneric is active, an empty array no longer selects doZero
                // and is handled like any other length.
                if ((state_0 & 0x6) == 0 /* is-not doCached(Node, Object[], PolyglotLanguageContext.ToGuestValueNode[], InlinedBranchProfile) && doGeneric(Node, Object[], ToGuestValueNode, InlinedBranchProfile) */ && values.length == 0) {
                    state_0 = state_0 | 0x1 /* add-active doZero(Object[]) */;
                    stateField.set($node, state_0);
                    return PolyglotLanguageContext.ToGuestValuesNode.doZero(values);
                }
                {
                    // Skipped once doGeneric is active, so a node that went generic never builds
                    // per-length converters again.
                    if ((state_0 & 0x4) == 0 /* is-not doGeneric(Node, Object[], ToGuestValueNode, InlinedBranchProfile) */) {
                        while (true) {
                            int cachedLength_ = 0;
                            ToGuestValuesNodeGen.CachedData cachedData_ = this.cachedCache.getVolatile($node);
                            ToGuestValuesNodeGen.CachedData currentCached_ = cachedData_;
                            // Only the head is examined because the cache holds at most one entry.
                            // A mismatch counts it so the guard below rejects a second length.
                            if (currentCached_ != null) {
                                if (values.length != currentCached_.toGuestValues.length) {
                                    cachedLength_++;
                                    currentCached_ = null;
                                }
                            }
                            boolean guard_ = false;
                            if (currentCached_ == null) {
                                // The limit of one entry means a second distinct array length
                                // sends the node to doGeneric.
                                guard_ = cachedLength_ < 1;
                                if (guard_) {
                                    // The converters are created and adopted under $node before
                                    // the compareAndSet. If that fails, the loop retries and
                                    // creates a fresh array.
                                    PolyglotLanguageContext.ToGuestValueNode[] toGuestValues = $node.insert(PolyglotLanguageContext.ToGuestValuesNode.createArray(values.length));
                                    if (values.length == toGuestValues.length) {
                                        currentCached_ = $node.insert(new ToGuestValuesNodeGen.CachedData());
                                        // Adopts the converter array under the new CachedData
                                        // node. A null array throws instead of being cached.
                                        Objects.requireNonNull(currentCached_.insert(toGuestValues), "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                                        currentCached_.toGuestValues = toGuestValues;
                                        if (!this.cachedCache.compareAndSet($node, cachedData_, currentCached_)) {
                                            continue;
                                        }
                                        // Masking with 0xfffffffe drops doZero at the same time
                                        // doCached activates, so empty arrays no longer take the
                                        // zero path.
                                        state_0 = (state_0 & 0xfffffffe /* remove-active doZero(Object[]) */) | 0x2 /* add-active doCached(Node, Object[], PolyglotLanguageContext.ToGuestValueNode[], InlinedBranchProfile) */;
                                        stateField.set($node, state_0);
                                    }
                                }
                            }
                            if (currentCached_ != null) {
                                int oldState_ = state_0;
                                state_0 = state_0 | 0x2 /* add-active doCached(Node, Object[], PolyglotLanguageContext.ToGuestValueNode[], InlinedBranchProfile) */;
                                if (oldState_ != state_0) {
                                    stateField.set($node, state_0);
                                }
                                return PolyglotLanguageContext.ToGuestValuesNode.doCached($node, values, currentCached_.toGuestValues, this.needsCopyProfile);
                            }
                            break;
                        }
                    }
                    {
                        this.cachedCache.set($node, null);
                        // Masking with 0xfffffffc clears both doZero and doCached, so every later
                        // array, empty or not, goes through doGeneric.
                        state_0 = (state_0 & 0xfffffffc /* remove-active doZero(Object[]) doCached(Node, Object[], PolyglotLanguageContext.ToGuestValueNode[], InlinedBranchProfile) */) | 0x4 /* add-active doGeneric(Node, Object[], ToGuestValueNode, InlinedBranchProfile) */;
                        stateField.set($node, state_0);
                        return PolyglotLanguageContext.ToGuestValuesNode.doGeneric($node, values, toGuest, this.needsCopyProfile);
                    }
                }
            }

        }

        @GeneratedBy(PolyglotLanguageContext.ToGuestValuesNode.class)
        @DenyReplace
        private static final class CachedData extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Children PolyglotLanguageContext.ToGuestValueNode[] toGuestValues;

            CachedData() {
            }

        }
    }
}
