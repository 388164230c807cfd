package com.ralvelix.app.base;

/**
 * Contract of a screen: its layout, the set-up run once the layout exists, and whether it takes
 * EventBus events.
 */
public interface Worker {

    int getLayoutId();

    void initData();

    boolean useEventBus();
}
