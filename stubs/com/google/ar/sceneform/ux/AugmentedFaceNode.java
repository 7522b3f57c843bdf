// Stand-in for Sceneform's AugmentedFaceNode: a node on a tracked face with its mesh texture;
// no regions are rendered.
package com.google.ar.sceneform.ux;

import com.google.ar.core.AugmentedFace;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.rendering.Texture;

public class AugmentedFaceNode extends Node {
    private Texture faceMeshTexture;

    public AugmentedFaceNode(AugmentedFace face) {
    }

    public void setFaceRegionsRenderable(ModelRenderable renderable) {
    }

    public void setFaceMeshTexture(Texture texture) {
        faceMeshTexture = texture;
    }

    public Texture getFaceMeshTexture() {
        return faceMeshTexture;
    }
}
