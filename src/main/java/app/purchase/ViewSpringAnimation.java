/*
 * Wraps one androidx SpringAnimation, together with the SpringAnimator whose force it runs and the
 * last start value that was set. Until setSpring or a first setValue supplies a spring, getValue
 * reports the start value and the animation has no final position. setValue creates the spring on
 * first use, then retargets it through animateToFinalPosition. setStartValue and setVelocity
 * decide where and how fast the next run begins. cancel, skipToEnd, isRunning and the end
 * listeners pass straight through to the SpringAnimation.
 */
package app.purchase;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;

/**
 * A spring animation of one property of a view (or any object), over androidx dynamicanimation's
 * {@link SpringAnimation}. Setting {@link #setValue value} springs the property towards it from
 * wherever it is, keeping the current velocity.
 */
public class ViewSpringAnimation<T> {
    private final SpringAnimation animation;
    private SpringAnimator spring;
    private float startValue;

    public ViewSpringAnimation(T target, FloatPropertyCompat<T> property) {
        animation = new SpringAnimation(target, property);
        // Read from the property once, at construction; it isn't updated as the spring moves the
        // property.
        startValue = property.getValue(target);
    }

    public ViewSpringAnimation(T target, FloatPropertyCompat<T> property, float finalPosition) {
        this(target, property);
        setSpring(new SpringAnimator(finalPosition));
    }

    public SpringAnimator getSpring() {
        return spring;
    }

    public void setSpring(SpringAnimator spring) {
        this.spring = spring;
        // The animation uses the SpringAnimator's own SpringForce, so later changes to the spring
        // reach it.
        animation.setSpring(spring.getForce());
    }

    public float getStartValue() {
        return startValue;
    }

    /** Puts the property at this value; the next spring starts from it. */
    public void setStartValue(float startValue) {
        this.startValue = startValue;
        // The property is read from this value when the next run starts, instead of from the
        // target.
        animation.setStartValue(startValue);
    }

    public void setVelocity(float velocity) {
        animation.setStartVelocity(velocity);
    }

    /** The value the spring is heading for (its final position). */
    public float getValue() {
        // Before any spring exists, this is the start value.
        return spring != null ? spring.getFinalPosition() : startValue;
    }

    /** Springs the property to this value. */
    public void setValue(float value) {
        if (spring == null) {
            // The first setValue creates a spring aimed at this value, with default stiffness and
            // damping.
            setSpring(new SpringAnimator(value));
        }
        // Starts the spring if it is idle. If it is running, the spring keeps its velocity and
        // heads for the new value. androidx requires the main thread here.
        animation.animateToFinalPosition(value);
    }

    /** Springs from the start value with the set velocity towards the spring's final position. */
    public void start() {
        // androidx throws when no final position is set and when called off the main thread.
        animation.start();
    }

    public boolean isRunning() {
        return animation.isRunning();
    }

    public void cancel() {
        // End listeners still run, with canceled set to true.
        animation.cancel();
    }

    public void skipToEnd() {
        // androidx refuses this, throwing UnsupportedOperationException, for a spring with zero
        // damping ratio.
        animation.skipToEnd();
    }

    public void addEndListener(DynamicAnimation.OnAnimationEndListener listener) {
        animation.addEndListener(listener);
    }

    public void removeEndListener(DynamicAnimation.OnAnimationEndListener listener) {
        animation.removeEndListener(listener);
    }
}
