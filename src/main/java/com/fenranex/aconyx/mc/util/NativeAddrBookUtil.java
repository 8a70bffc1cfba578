package com.fenranex.aconyx.mc.util;

import android.content.Context;

import com.fenranex.aconyx.mc.controller.MCPBController;
import com.fenranex.aconyx.mcf.logger.LogAdapter;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Fetch Native Addressbook in the background and save to db
 *
 */
public class NativeAddrBookUtil {
    private static final String TAG = "MCNativeAddrBookFetchThread";
    private Context context;
    /**
     * Optional. When it is null, no callback is made.
     */
    OnSaveToDbListener onSaveToDbListener;

    public NativeAddrBookUtil(Context baseContext) {
        this.context = baseContext;
    }

    public NativeAddrBookUtil(Context baseContext, OnSaveToDbListener onSaveToDbListener) {
        this.context = baseContext;
        this.onSaveToDbListener = onSaveToDbListener;
    }

    /**
     * fetches native addressbook in the background thread
     */
    public void loadNativeAddrBook() {
        // A plain thread hosts the pool because awaitTermination below blocks for up to 30
        // seconds. The caller returns at once and learns the outcome only through the listener,
        // which is called on this background thread.
        new Thread(){
            public void run() {
                LogAdapter.debug(TAG, "Fetching native addr book in the background");
                try {
                    // Two threads let the phone-book import and the SIM import run in parallel.
                    ExecutorService executorService = Executors.newFixedThreadPool(2);
                    // Each task's Future is kept so that an exception thrown inside it reaches
                    // the catch below.
                    Future<Boolean> pbFuture = executorService.submit(new PBContactThread());
                    Future<Boolean> simFuture = executorService.submit(new SimContactThread());
                    // shutdown accepts no new tasks but lets the two submitted ones finish. It
                    // must come before awaitTermination, or that call would wait the full timeout.
                    executorService.shutdown();
                    // A timeout is reported through onFailure rather than onSuccess.
                    if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
                        throw new TimeoutException("Native addr book import did not finish in time");
                    }
                    pbFuture.get();
                    simFuture.get();
                    if(onSaveToDbListener != null) {
                        onSaveToDbListener.onSuccess();
                    }
                } catch (Exception e) {
                    LogAdapter.trace(TAG + "Exp while fetching native addr book", e);
                    if(onSaveToDbListener != null) {
                        onSaveToDbListener.onFailure();
                    }
                }
            }
        }.start();
    }

    /**
     * Fetch Sim contacts and save to DB
     *
     */
    private class SimContactThread implements Callable<Boolean>{

        @Override
        public Boolean call() throws Exception {
            MCPBController.getInstance().saveSimContactsFromDB(context);
            return true;
        }
    }
    /**
     * Fetch Addressbook contacts and save to DB
     *
     */
    private class PBContactThread implements Callable<Boolean>{
        @Override
        public Boolean call() throws Exception {
            MCPBController.getInstance().savePhoneBookContacts(context);
            return true;
        }
    }

    interface OnSaveToDbListener {
        /**
         * Invokes on success of loading Native Addressbook
         */
        public void onSuccess();

        /**
         * Invokes on Failure of loading Native Addressbook
         */
        public void onFailure();
    }
}
