package com.ralvelix.app.base;

/**
 * Status, reset and readiness contract for a worker component.
 */
public interface Worker {

    int getStatus();

    void reset();

    boolean isReady();
}
