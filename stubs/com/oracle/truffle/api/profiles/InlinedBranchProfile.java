// Stand-in for the framework's branch profile that keeps its one bit in a field of the node that owns it.
package com.oracle.truffle.api.profiles;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.nodes.Node;

public final class InlinedBranchProfile {

    private static final InlinedBranchProfile UNCACHED = new InlinedBranchProfile(null);

    private final InlineSupport.StateField state;

    private InlinedBranchProfile(InlineSupport.StateField state) {
        this.state = state;
    }

    public static InlinedBranchProfile inline(InlineSupport.InlineTarget target) {
        return new InlinedBranchProfile(target.getState(0, 1));
    }

    public static InlinedBranchProfile getUncached() {
        return UNCACHED;
    }

    public void enter(Node node) {
        if (state != null && state.get(node) == 0) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            state.set(node, 1);
        }
    }
}
