package com.fenranex.aconyx.mcf.screenshare;

/**
 * Presenter lifecycle: initialised with its data, attached to and detached from its view, then
 * cleaned up.
 */
public interface MvpPresenter<V extends MvpView, T> {

    void initialize(T data);

    void onViewCreate(V view);

    void onViewDestroy();

    void cleanup();
}
