// Stand-in for the framework's support types of generated nodes.
package com.oracle.truffle.api.dsl;

public final class DSLSupport {

    private DSLSupport() {
    }

    public interface SpecializationDataNode {
    }
}
