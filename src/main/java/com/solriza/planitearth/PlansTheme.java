/*
 * Immutable theme value holding seven int colours and a light flag. Equality, hashing and printing
 * all go field by field in declaration order, so two themes with the same values compare equal and
 * hash alike.
 */
package com.solriza.planitearth;

/** Colours of the plans screen, plus whether the theme is light. */
public final class PlansTheme {
    public final int background;
    public final int surface;
    public final int text;
    public final int dim;
    public final int accent;
    public final int good;
    public final int caution;
    public final boolean light;

    public PlansTheme(int background, int surface, int text, int dim, int accent, int good, int caution,
            boolean light) {
        this.background = background;
        this.surface = surface;
        this.text = text;
        this.dim = dim;
        this.accent = accent;
        this.good = good;
        this.caution = caution;
        this.light = light;
    }

    @Override
    public final int hashCode() {
        // Each field is added and then multiplied by 31, and light is added last without a
        // multiply. Boolean.hashCode gives 1231 for true and 1237 for false, so two themes that
        // differ only in light have hashes 6 apart.
        int hash = Integer.hashCode(background) * 31;
        hash = (hash + Integer.hashCode(surface)) * 31;
        hash = (hash + Integer.hashCode(text)) * 31;
        hash = (hash + Integer.hashCode(dim)) * 31;
        hash = (hash + Integer.hashCode(accent)) * 31;
        hash = (hash + Integer.hashCode(good)) * 31;
        hash = (hash + Integer.hashCode(caution)) * 31;
        return Boolean.hashCode(light) + hash;
    }

    @Override
    public final String toString() {
        // The output looks like PlansTheme(background=..., surface=..., ..., light=true), with the
        // fields in declaration order.
        StringBuilder builder = new StringBuilder("PlansTheme(background=").append(background).append(", surface=").append(surface)
                .append(", text=");
        builder.append(text).append(", dim=").append(dim).append(", accent=");
        builder.append(accent).append(", good=").append(good).append(", caution=");
        return builder.append(caution).append(", light=").append(light).append(")").toString();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null and for other classes, so those return false.
        if (!(o instanceof PlansTheme)) {
            return false;
        }
        PlansTheme other = (PlansTheme) o;
        // Fields are compared in the same order they are hashed, and the first mismatch returns
        // false.
        if (background != other.background) {
            return false;
        }
        if (surface != other.surface) {
            return false;
        }
        if (text != other.text) {
            return false;
        }
        if (dim != other.dim) {
            return false;
        }
        if (accent != other.accent) {
            return false;
        }
        if (good != other.good) {
            return false;
        }
        if (caution != other.caution) {
            return false;
        }
        return light == other.light;
    }
}
