package com.fenranex.aconyx.mc.view.workflow;

/**
 * Base of the workflow presenters: the view calls start() once it is ready to show data.
 */
public interface BasePresenter {

    void start();
}
