package com.gluonhq.charm.glisten.animation;

import javafx.animation.Interpolator;
import javafx.animation.Timeline;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.util.Duration;

/**
 * Runs a timeline that subclasses build in starting(), with key frames on a one second scale; the
 * cycle duration rescales it. While running, the node is optionally cached for speed.
 */
public class CachedTimelineTransition extends MobileTransition {

    protected static final Interpolator WEB_EASE = Interpolator.SPLINE(0.25, 0.1, 0.25, 1);

    protected final Node node;
    protected Timeline timeline;
    private final boolean useCache;
    private final boolean opacityInterpolated;
    private boolean oldCache;
    private CacheHint oldCacheHint;

    public CachedTimelineTransition(Node node, Timeline timeline) {
        this(node, timeline, true, true);
    }

    public CachedTimelineTransition(Node node, Timeline timeline, boolean useCache, boolean opacityInterpolated) {
        this.node = node;
        this.timeline = timeline;
        this.useCache = useCache;
        this.opacityInterpolated = opacityInterpolated;
        // interpolate turns its fraction d into d seconds of the timeline, so key frames must lie
        // between 0 and 1000 ms. Subclasses may set another cycle duration, which only rescales
        // the run.
        setCycleDuration(Duration.seconds(1));
        // the key frames carry their own easing
        setInterpolator(Interpolator.LINEAR);
    }

    public boolean isOpacityInterpolated() {
        return opacityInterpolated;
    }

    @Override
    protected void starting() {
        super.starting();
        if (useCache) {
            // The node's own cache settings are saved so stopping() can restore them; useCache is
            // final, so both steps always agree.
            oldCache = node.isCache();
            oldCacheHint = node.getCacheHint();
            node.setCache(true);
            node.setCacheHint(CacheHint.SPEED);
        }
    }

    @Override
    protected void stopping() {
        super.stopping();
        if (useCache) {
            node.setCache(oldCache);
            node.setCacheHint(oldCacheHint);
        }
    }

    @Override
    protected void interpolate(double d) {
        // Subclasses that build the timeline in starting() pass null here, so nothing is written
        // before then.
        if (timeline != null) {
            // a stopped timeline writes no values on jumpTo, so it is played from the point and stopped
            timeline.playFrom(Duration.seconds(d));
            timeline.stop();
        }
    }
}
