/*
 * Mutable pair of X and Y scale factors, defaulting to 1 by 1, which counts as no scaling.
 */
package animation;

public final class ScaleXY {

    private float x;
    private float y;

    public ScaleXY(float scaleX, float scaleY) {
        this.x = scaleX;
        this.y = scaleY;
    }

    public ScaleXY() {
        this(1f, 1f);
    }

    public final boolean isIdentity() {
        // Exact float comparison, so 0.9999999 is not treated as identity.
        return x == 1f && y == 1f;
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }

    public final void setXY(float scaleX, float scaleY) {
        this.x = scaleX;
        this.y = scaleY;
    }

    @Override
    public final String toString() {
        // Prints, for example, 2.0x0.5.
        return x + "x" + y;
    }
}
