// Stand-in for Sceneform's ModelRenderable.
package com.google.ar.sceneform.rendering;

public class ModelRenderable extends Renderable {
}
