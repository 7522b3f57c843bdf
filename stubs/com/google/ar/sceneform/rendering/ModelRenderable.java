// Stand-in for Sceneform's ModelRenderable: nothing is drawn.
package com.google.ar.sceneform.rendering;

public class ModelRenderable {
}
