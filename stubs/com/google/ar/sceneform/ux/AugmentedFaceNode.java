// Stand-in for Sceneform's AugmentedFaceNode: a node on a tracked face with its
// regions renderable and mesh texture.
package com.google.ar.sceneform.ux;

import com.google.ar.core.AugmentedFace;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.rendering.Texture;

public class AugmentedFaceNode extends Node {
    private final AugmentedFace face;
    private ModelRenderable faceRegionsRenderable;
    private Texture faceMeshTexture;

    public AugmentedFaceNode(AugmentedFace face) {
        this.face = face;
    }

    public AugmentedFace getAugmentedFace() {
        return face;
    }

    public void setFaceRegionsRenderable(ModelRenderable renderable) {
        faceRegionsRenderable = renderable;
    }

    public ModelRenderable getFaceRegionsRenderable() {
        return faceRegionsRenderable;
    }

    public void setFaceMeshTexture(Texture texture) {
        faceMeshTexture = texture;
    }

    public Texture getFaceMeshTexture() {
        return faceMeshTexture;
    }
}
