// Stand-in for the framework's marker of nodes that no parent adopts.
package com.oracle.truffle.api.nodes;

public interface UnadoptableNode {
}
