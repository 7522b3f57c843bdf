// Stand-in for Sceneform's NodeParent: what a node can be attached to.
package com.google.ar.sceneform;

public class NodeParent {
}
