// Stand-in for the framework's support of inlined nodes, whose state lives in fields of the node that owns them.
package com.oracle.truffle.api.dsl;

import com.oracle.truffle.api.nodes.Node;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

public final class InlineSupport {

    private InlineSupport() {
    }

    @Target(ElementType.PARAMETER)
    public @interface RequiredFields {

        RequiredField[] value();
    }

    @Target({})
    public @interface RequiredField {

        Class<?> value();

        int bits() default 0;

        Class<?> type() default Object.class;
    }

    @Target(ElementType.FIELD)
    public @interface UnsafeAccessedField {
    }

    /**
     * Bits offset to offset + length - 1 of an int field.
     */
    public static final class StateField {

        private final VarHandle handle;
        private final int offset;
        private final int length;

        private StateField(VarHandle handle, int offset, int length) {
            this.handle = handle;
            this.offset = offset;
            this.length = length;
        }

        public static StateField create(MethodHandles.Lookup lookup, String name) {
            return new StateField(findVarHandle(lookup, name, int.class), 0, Integer.SIZE);
        }

        public int get(Node node) {
            return ((int) handle.get(node) >>> offset) & mask();
        }

        public void set(Node node, int value) {
            int word = (int) handle.get(node);
            handle.set(node, (word & ~(mask() << offset)) | ((value & mask()) << offset));
        }

        /**
         * This stub checks nothing, unlike the framework, which rejects a range that reaches past
         * the parent's bits.
         */
        public StateField subUpdater(int newOffset, int newLength) {
            return new StateField(handle, offset + newOffset, newLength);
        }

        private int mask() {
            return (int) ((1L << length) - 1);
        }
    }

    public static final class ReferenceField<T> {

        private final VarHandle handle;

        private ReferenceField(VarHandle handle) {
            this.handle = handle;
        }

        public static <T> ReferenceField<T> create(MethodHandles.Lookup lookup, String name, Class<T> type) {
            return new ReferenceField<>(findVarHandle(lookup, name, type));
        }

        @SuppressWarnings("unchecked")
        public T get(Node node) {
            return (T) handle.get(node);
        }

        @SuppressWarnings("unchecked")
        public T getVolatile(Node node) {
            return (T) handle.getVolatile(node);
        }

        public void set(Node node, T value) {
            handle.set(node, value);
        }

        public boolean compareAndSet(Node node, T expect, T update) {
            return handle.compareAndSet(node, expect, update);
        }
    }

    /**
     * The fields that the owner of an inlined node hands over to it, a StateField or a
     * ReferenceField at each index.
     */
    public static final class InlineTarget {

        private final Class<?> targetClass;
        private final Object[] fields;

        private InlineTarget(Class<?> targetClass, Object[] fields) {
            this.targetClass = targetClass;
            this.fields = fields;
        }

        public static InlineTarget create(Class<?> targetClass, Object... fields) {
            return new InlineTarget(targetClass, fields);
        }

        public Class<?> getTargetClass() {
            return targetClass;
        }

        /**
         * In this stub bits is ignored and the field is cast unchecked; the framework checks the
         * field's kind and bit count and fails otherwise.
         */
        public StateField getState(int index, int bits) {
            return (StateField) fields[index];
        }

        @SuppressWarnings("unchecked")
        public <T> ReferenceField<T> getReference(int index, Class<T> type) {
            return (ReferenceField<T>) fields[index];
        }
    }

    private static VarHandle findVarHandle(MethodHandles.Lookup lookup, String name, Class<?> type) {
        try {
            return lookup.findVarHandle(lookup.lookupClass(), name, type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
