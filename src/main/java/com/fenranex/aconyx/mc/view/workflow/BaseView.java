package com.fenranex.aconyx.mc.view.workflow;

/**
 * Base of the workflow views: the presenter registers itself with its view.
 */
public interface BaseView<T> {

    void setPresenter(T presenter);
}
