package com.fenranex.aconyx.mc.controller;

import com.fenranex.aconyx.mcf.alerts.Alert;
import com.fenranex.aconyx.mcf.pager.Message;
import com.fenranex.aconyx.mcf.pager.MessageStatusReport;

import java.util.List;

/**
 * Listener registered with MCController by a screen that shows messages, alerts, the home view or a
 * left menu. MCController calls back the method that fits the event; a screen overrides the ones it
 * shows and the rest do nothing.
 */
public abstract class MCViewListener {

    public void refreshView() {
    }

    public void updateMenu() {
    }

    public void showNotification() {
    }

    public void addNewMessages(List<Message> messages) {
    }

    public void addNewAlerts(List<Alert> alerts) {
    }

    public void removeOutboxMessage(String messageId) {
    }

    public void removeRecalledMessage(String messageId) {
    }

    public void updateMessageDeliveredStatus(String messageId, long deliveredTime) {
    }

    public void updateMessageDeliveryFailedStatus(String messageId, long failedTime) {
    }

    public void updateMessageDeliveryPendingStatus(String messageId, MessageStatusReport statusReport) {
    }

    public void updateMessageReadStatus(String messageId, long readTime) {
    }

    public void updateMessageResponseStatus(String messageId, String responseStatus, long responseTime) {
    }
}
