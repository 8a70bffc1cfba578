package com.fenranex.aconyx.mcf.screenshare;

/**
 * A view driven by a presenter: progress and error display.
 */
public interface MvpView {

    void showProgress();

    void hideProgress();

    void showError(String error);
}
