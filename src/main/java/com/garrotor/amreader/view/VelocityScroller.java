/*
 * Moves one coordinate over time, for a timed scroll or for a fling that may pass a bound and come
 * back. A fling runs through up to three phases named by state. STATE_CUBIC follows the splineX
 * curve, STATE_SPRING decelerates at constant acceleration beyond a bound, and STATE_BALLISTIC
 * eases back to the bound. continueFling switches phase when computeScrollOffset reports the
 * current one has run out. DualAxisScroller reads and writes the package fields directly.
 */
package com.garrotor.amreader.view;

import android.content.Context;
import android.util.Log;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;

class VelocityScroller
{
    private static final int STATE_CUBIC = 0;
    private static final int STATE_BALLISTIC = 1;
    private static final int STATE_SPRING = 2;
    /**
     * Entry i stands for the fraction i/100. splineX maps a time fraction to a distance fraction;
     * splineY maps a distance fraction back to a time fraction for adjustDuration.
     */
    private static final float[] splineX = new float[101];
    private static final float[] splineY = new float[101];
    private static final float ALPHA = 0.84F;
    private static final float INFLEXION = 0.35F;
    private static final float P1 = 0.175F;
    private static final float P2 = 0.35000002F;
    /**
     * ln 0.78 / ln 0.9, about 2.36.
     */
    private static float decelerationExponent;
    int currX;
    long startTime;
    private float physicalCoeff;
    private float friction = ViewConfiguration.getScrollFriction();
    private int state = STATE_CUBIC;
    float currVelocity;
    private int startX;
    int finalX;
    int duration;
    private int delta;
    /**
     * Unclipped spline length. adjustDuration may shorten duration but never this field, so
     * continueFling compares the two to tell that a bound was hit.
     */
    private int flingDuration;
    boolean finished = true;
    /**
     * Overscroll room past a bound; later, the clamped travel of the deceleration or bounce phase.
     */
    private int distance;
    private int velocity;
    private float acceleration;

    static
    {
        decelerationExponent = (float)(Math.log(0.78) / Math.log(0.9));

        // precompute the spline tables by bisection
        float x_min = 0.0F;
        float y_min = 0.0F;
        // x_min and y_min carry over between iterations. Because alpha only grows, the last lower
        // bound still lies below the next solution.
        for (int i = 0; i < 100; i++)
        {
            float alpha = +i / 100f;

            float x_max = 1.0F;
            while (true)
            {
                float x = x_min + (x_max - x_min) / 2.0F;
                float coef = 3.0F * x * (1.0F - x);
                float tx = coef * ((1.0F - x) * 0.175F + x * P2) + x * x * x;
                if (Math.abs(tx - alpha) < 1E-5)
                {
                    splineX[i] = coef * ((1.0F - x) * 0.5F + x) + x * (x * x);
                    break;
                }
                if (tx > alpha)
                {
                    x_max = x;
                }
                else
                {
                    x_min = x;
                }
            }
            float y_max = 1.0F;
            while (true)
            {
                float y = y_min + (y_max - y_min) / 2.0F;
                float coef = 3.0F * y * (1.0F - y);
                float dy = coef * ((1.0F - y) * 0.5F + y) + y * y * y;
                if (Math.abs(dy - alpha) < 1E-5)
                {
                    splineY[i] = coef * ((1.0F - y) * P1 + y * P2) + y * (y * y);
                    break;
                }
                if (dy > alpha)
                {
                    y_max = y;
                }
                else
                {
                    y_min = y;
                }
            }
        }
        splineX[100] = splineY[100] = 1.0F;
        DualAxisScroller.fluidScale = 8.0F;
        DualAxisScroller.fluidNormalize = 1.0F;
        // fluidNormalize is 1 during this call, so the raw curve value at 1 is measured; its
        // reciprocal then scales that input to 1.
        DualAxisScroller.fluidNormalize = 1.0F / DualAxisScroller.splinePosition(1.0F);
    }

    /**
     * For density 2, physicalCoeff is 386.0878*320*0.84 ≈ 103780. Larger values give shorter
     * spline flings at the same velocity.
     */
    VelocityScroller(Context ctx)
    {
        float density = ctx.getResources().getDisplayMetrics().density;
        float dpi = 160.0F * density;
        this.physicalCoeff = 386.0878F * dpi * ALPHA;

    }

    /**
     * Fling that starts outside [min, max]. If it heads further out, or has zero velocity, it
     * decelerates past the edge. If it heads back and its spline distance exceeds the overshoot, a
     * normal fling runs over a range widened to start; otherwise it bounces to the edge. Example:
     * max 100, start 130: +500 px/s decelerates outward, while -500 px/s compares the spline
     * distance with 30.
     */
    private void startAfterEdge(int start, int min, int max, int velocity)
    {
        if ((start > min) && (start < max)) {
            Log.e("VelocityScroller", "startAfterEdge called from a valid position");
            finished = true;
        } else {
            boolean positive = start > max;
            int edge = positive ? max : min;
            int overDistance = start - edge;
            boolean keepIncreasing = overDistance * velocity >= 0;
            if (keepIncreasing) {
                startEdgeFling(start, edge, velocity);
            } else {
                double bounceDistance = getSplineFlingDistance(velocity);
                if (bounceDistance > Math.abs(overDistance)) {
                    // start becomes a bound of the new range, so this call does not come back
                    // here. The current distance field is passed on as overscroll room.
                    startFlingInRange(start, velocity, positive ? min : start, positive ? start : max, distance);
                } else {
                    startBounce(start, edge, velocity);
                }
            }
        }
    }

    private static float accelerationFor(int velocity)
    {
        return velocity > 0 ? -2000f : 2000f;
    }

    /**
     * Returns the log term ln(0.35|v| / (friction*physicalCoeff)) that spline duration and
     * distance share; a zero velocity gives negative infinity.
     */
    private double getSplineFlingDuration(int velocity)
    {
        double l = Math.log(INFLEXION * Math.abs(velocity) / (friction * physicalCoeff));
        return l;
    }

    /**
     * Shortens duration for a fling clipped at a bound by looking up the kept fraction of the
     * distance in splineY. Example: 400 px cut to 100 gives x=0.25, interpolated between
     * splineY[25] and splineY[26]. finalX has crossed a bound that contains startX, so oldDistance
     * is nonzero. Ratios of 1 or more leave duration alone.
     */
    private void adjustDuration(int start, int oldFinal, int newFinal)
    {
        int oldDistance = oldFinal - start;
        int newDistance = newFinal - start;
        float x = Math.abs((float) newDistance / oldDistance);
        int index = (int)(100f * x);
        if (index < 100) {
            // normalize indexX & indexY
            float normalizeXBegin = index / 100f;
            float normalizeXEnd = (index + 1) / 100f;
            float normalizeYBegin = splineY[index];
            float normalizeYEnd = splineY[index + 1];
            float normalizeX = (x - normalizeXBegin) / (normalizeXEnd - normalizeXBegin);
            float normalizeY = normalizeYBegin + normalizeX * (normalizeYEnd - normalizeYBegin);
            duration = (int)(normalizeY * duration);
        }
    }

    private double getSplineFlingDistance(int velocity)
    {
        double duration = getSplineFlingDuration(velocity);
        double result = (decelerationExponent / (decelerationExponent - 1.0)) * duration;
        return friction * physicalCoeff * Math.exp(result);
    }

    /**
     * The stopping distance is v²/(2|a|). If it exceeds distance, acceleration grows so the motion
     * stops exactly there. Example: v=1000 and a=-2000 would travel 250 px; with distance 100, a
     * becomes -5000 and duration 200 ms.
     */
    private void updateEdgeDeceleration()
    {
        float d = velocity * velocity / (2.0F * Math.abs(acceleration));
        float vsign = Math.signum(velocity);

        if (d > distance) {
            acceleration = -vsign * velocity * velocity / (2.0F * distance);
            d = distance;
        }
        distance = (int)d;
        state = STATE_SPRING;
        finalX = (startX + (int)(velocity > 0 ? d : -d));
        duration = (-(int)(1000.0F * velocity /acceleration));
    }

    /**
     * Later steps use only the sign of velocity (-edge). Example: start 130, end 100 gives
     * acceleration -2000 and duration 1000*sqrt(60/2000) ≈ 173 ms; start 70 gives the same.
     */
    private void startBounce(int start, int end, int velocity)
    {
        finished = false;
        this.state = STATE_BALLISTIC;
        this.startX = start;
        this.finalX = end;
        int edge = start - end;
        this.acceleration = accelerationFor(edge);
        this.velocity = (-edge);
        this.distance = Math.abs(edge);
        this.duration = (int)(1000.0D * Math.sqrt(-2.0D * edge / acceleration));
    }

    private int getSplineFlingDurationMs(int velocity)
    {
        double duration = getSplineFlingDuration(velocity);
        double resultDuration = duration / (decelerationExponent - 1.0);
        return (int)(1000.0D * Math.exp(resultDuration));
    }

    /**
     * Fits the motion onto a constant-acceleration curve through the edge: y0 is the time to come
     * to rest, and y1 the time from that point down to the edge. The caller's startTime moves back
     * by y1-y0, and motion restarts at the edge with the speed it would have there. Example: start
     * 130, edge 100, velocity 0, a=-2000: y1 ≈ 0.173 s, startTime moves back 173 ms and velocity
     * becomes 346.
     */
    private void startSpline(int start, int end, int velocity)
    {
        float y0 = -velocity / acceleration;
        float y1 = (float) Math.sqrt(2.0D * (velocity * velocity / 2.0F / Math.abs(acceleration) + Math.abs(end - start)) / Math.abs(acceleration));
        startTime -= (int)(1000.0F * (y1 - y0));
        this.startX = end;
        this.velocity = (int)(-acceleration * y1);
    }

    private void startEdgeFling(int start, int edge, int velocity) {
        // With zero velocity, the overshoot direction sets the sign of acceleration so that it
        // points back at the edge.
        int vel = velocity != 0 ? velocity : start - edge;
        acceleration = accelerationFor(vel);
        startSpline(start, edge, velocity);
        updateEdgeDeceleration();
    }

    void finish()
    {
        currX = finalX;
        finished = true;
    }

    void updateX(float position)
    {
        currX = (startX + Math.round(position * (finalX - startX)));
    }

    /**
     * Retargets from the current position along the spline curve, in the time the scroll has
     * left. The duration is floored at 50 ms.
     */
    public void startScroll(int destination)
    {
        // Example: 200 ms into a 500 ms scroll leaves 300 ms; flingDuration is set to match, so
        // the spline spans that time.
        distance = 0;
        this.finished = false;
        duration -= (int)(AnimationUtils.currentAnimationTimeMillis() - startTime);
        if (duration < 50) duration = 50;
        this.flingDuration = duration;
        this.startTime = (AnimationUtils.currentAnimationTimeMillis());
        this.startX = this.currX;
        finalX = destination;
        this.state = STATE_CUBIC;
        delta = (finalX - startX);
    }

    void startScrollBy(int start, int distance, int duration)
    {
        finished = false;
        startX = start;
        finalX = (start + distance);
        startTime = AnimationUtils.currentAnimationTimeMillis();
        this.duration = duration;
        acceleration = 0.0F;
        velocity = 0;
    }

    /**
     * A zero velocity leaves delta and both durations at 0, so the fling ends at the first step
     * after the clock advances.
     */
    void startFlingInRange(int start, int velocity, int min, int max, int overDistance)
    {
        this.distance = overDistance;
        finished = false;
        this.velocity = velocity;
        currVelocity = velocity;
        duration = (flingDuration = 0);
        startTime = AnimationUtils.currentAnimationTimeMillis();
        startX = start;
        currX = start;

        if ((start > max) || (start < min))
        {
            startAfterEdge(start, min, max, velocity);
            return;
        }
        state = STATE_CUBIC;
        double totalDistance = 0.0D;
        if (velocity != 0) {
            duration = (this.flingDuration = getSplineFlingDurationMs(velocity));
            totalDistance = getSplineFlingDistance(velocity);
        }
        delta = ((int)(totalDistance * Math.signum(velocity)));
        finalX = (startX + delta);
        if (finalX < min) {
            adjustDuration(startX, finalX, min);
            finalX = min;
        }
        if (finalX > max) {
            adjustDuration(startX, finalX, max);
            finalX = max;
        }
    }

    /**
     * min is passed as both bounds, so startAfterEdge always uses min as the edge with the live
     * velocity; max becomes the overscroll room.
     */
    void extendScroll(int start, int min, int max)
    {
        if (state != STATE_CUBIC)
            return;
        distance = max;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        startAfterEdge(start, min, min, (int)currVelocity);
    }

    /**
     * The spline phase continues only when it was clipped (duration < flingDuration); it then
     * decelerates past the bound from the moment the spline ended. STATE_SPRING is followed by a
     * bounce from the far point back to its startX. STATE_BALLISTIC is the last phase, so the
     * caller finishes.
     */
    boolean continueFling()
    {
        boolean result = false;
        switch (state) {
            case STATE_CUBIC: {
                if (duration >= flingDuration)
                    break;
                startX = finalX;
                velocity = ((int)currVelocity);
                acceleration = accelerationFor(velocity);
                startTime += duration;
                updateEdgeDeceleration();
                computeScrollOffset();
                result = true;
                break;
            }
            case STATE_BALLISTIC: {
                break;
            }
            case STATE_SPRING: {
                startTime += duration;
                startBounce(finalX, startX, 0);
                computeScrollOffset();
                result = true;
                break;
            }
        }
        return result;
    }

    boolean computeScrollOffset()
    {
        long end = AnimationUtils.currentAnimationTimeMillis();
        long timePassed = end - startTime;
        // Once the phase time has passed, currX keeps its last value for continueFling or finish
        // to handle.
        if (timePassed > duration)
        {
            return false;
        }
        double distance = 0.0D;
        switch (state)
        {
            case STATE_CUBIC: {
                // Progress runs against flingDuration, so a clipped fling stops partway along the
                // curve. Example: 250 ms into a 1000 ms fling interpolates splineX[25] and
                // splineX[26]; currVelocity is that slope times delta, per second.
                float t = ((float)timePassed) / flingDuration;
                int index = (int)(100.0F * t);
                float dx_dt = 0.0F;
                float x = 1.0F;
                if (index < 100)
                {
                    float t_inf = index / 100.0F;
                    float t_sup = (index + 1) / 100.0F;
                    float d_inf = splineX[index];
                    float d_sup = splineX[(index + 1)];
                    float l = t_sup - t_inf;
                    float dl = t - t_inf;
                    dx_dt = (splineX[(index + 1)] - splineX[index]) / l;
                    x = d_inf + dl * dx_dt;
                }
                distance = x * delta;
                currVelocity = dx_dt * delta / flingDuration * 1000.0F;
                break;
            }
            case STATE_BALLISTIC: {
                float t = ((float)timePassed) / duration;
                float x = t * t;
                float signum = Math.signum(velocity);
                // Follows 3t²-2t³. At t=0.5 this gives 0.5, so a 30 px bounce toward smaller
                // values sits at -15.
                distance = this.distance * signum * (3.0F * x - 2.0F * t * x);
                currVelocity = (-t + x) * (signum * this.distance * 6.0F);
                break;
            }
            case STATE_SPRING: {
                // v*t + a*t²/2 in seconds. Example: v=1000, a=-5000, t=0.1 gives 75 px.
                float t = timePassed / 1000.0f;
                currVelocity = velocity + acceleration * t;
                float x0 = velocity * t;
                float x1 = (acceleration * t) * t / 2.0F;
                distance = x0 + x1;
                break;
            }
        }

        currX = (startX + (int)Math.round(distance));
        return true;
    }
}
