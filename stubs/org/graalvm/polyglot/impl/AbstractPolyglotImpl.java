// Stand-in for the bridge between the polyglot API and the engine; the caller creates the APIAccess.
package org.graalvm.polyglot.impl;

import org.graalvm.polyglot.Value;

public abstract class AbstractPolyglotImpl {

    public static final class APIAccess {

        public Value newValue(Object dispatch, Object context, Object receiver) {
            return new Value(dispatch, context, receiver);
        }

        public Object getValueReceiver(Value value) {
            return value.receiver;
        }

        public Object getValueContext(Value value) {
            return value.context;
        }

        public Object getValueDispatch(Value value) {
            return value.dispatch;
        }
    }
}
