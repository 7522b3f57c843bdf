// Stand-in for Sceneform's NodeParent: keeps its child nodes.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

public class NodeParent {
    final List<Node> children = new ArrayList<>();

    public List<Node> getChildren() {
        return new ArrayList<>(children);
    }
}
