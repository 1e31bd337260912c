/*
 * Holds the androidx SpringForce behind a ViewSpringAnimation and exposes its stiffness, damping
 * ratio and final position through getters and setters. Every setter writes straight into the
 * force. Because the animation holds this same force object, a change made while a spring runs
 * reaches it on its next frame.
 */
package app.purchase;

import androidx.dynamicanimation.animation.SpringForce;

/**
 * The spring of a {@link ViewSpringAnimation}: an androidx {@link SpringForce} whose stiffness and
 * damping ratio read and write as plain properties.
 */
public class SpringAnimator {
    private final SpringForce force;

    public SpringAnimator(float finalPosition) {
        // The spring heads for finalPosition until setFinalPosition moves it.
        force = new SpringForce(finalPosition);
    }

    public float getStiffness() {
        return force.getStiffness();
    }

    public void setStiffness(float stiffness) {
        force.setStiffness(stiffness);
    }

    public float getDampingRatio() {
        return force.getDampingRatio();
    }

    public void setDampingRatio(float dampingRatio) {
        force.setDampingRatio(dampingRatio);
    }

    public float getFinalPosition() {
        return force.getFinalPosition();
    }

    public void setFinalPosition(float finalPosition) {
        force.setFinalPosition(finalPosition);
    }

    /** The androidx spring this stands for. */
    public SpringForce getForce() {
        // The same instance every time, so setters called later still affect the animation that
        // holds it.
        return force;
    }
}
