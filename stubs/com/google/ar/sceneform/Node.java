// Stand-in for Sceneform's Node: a scene node with a parent; nothing is drawn.
package com.google.ar.sceneform;

public class Node extends NodeParent {
    private NodeParent parent;

    public void setParent(NodeParent parent) {
        this.parent = parent;
    }

    public NodeParent getParent() {
        return parent;
    }
}
