// Stand-in for Sceneform's Material: nothing is rendered, so a material carries nothing.
package com.google.ar.sceneform.rendering;

public class Material {
}
