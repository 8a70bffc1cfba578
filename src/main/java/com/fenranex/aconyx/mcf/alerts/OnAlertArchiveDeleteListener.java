package com.fenranex.aconyx.mcf.alerts;

import java.util.List;

/**
 * Told, on the main thread, how an archive, unarchive or delete request of
 * AlertArchiveDeleteRequestController ended.
 */
public interface OnAlertArchiveDeleteListener {

	void onAlertArchiveSuccess(Alert alert);

	void onAlertUnArchiveSuccess(Alert alert);

	void onAlertsDeleteSuccess(List<Alert> alertList);

	void onFailure(String errorMessage);
}
