/*
 * Listener with one no-argument method that carries no details about the cause.
 */
package com.pellalio.vcs;

/**
 * 性能不足
 */
public interface BadPerformanceCallback {

    void onBadPerformance();

}
