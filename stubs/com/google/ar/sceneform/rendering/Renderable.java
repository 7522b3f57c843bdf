// Stand-in for Sceneform's Renderable: nothing is drawn.
package com.google.ar.sceneform.rendering;

public class Renderable {
}
