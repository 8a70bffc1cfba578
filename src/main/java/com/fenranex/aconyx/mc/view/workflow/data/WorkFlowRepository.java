/*
 * Serves workflow data from a remote WorkFlowAdapter and caches the clinical and historical
 * workflow lists that one getWorkFlows call returns together. getClinicalWorkFlows and
 * getHistoricalWorkFlows each fetch only when their own list is still null. A fetch by either one
 * fills both fields, so the other getter is then answered from memory. clearWorkflows empties the
 * cache so the next request fetches again, and the remaining methods pass straight through to the
 * adapter with no caching.
 */
package com.fenranex.aconyx.mc.view.workflow.data;

import com.fenranex.aconyx.mc.MCStorage;
import com.fenranex.aconyx.mcf.workflow.WorkFlowAdapter;
import com.fenranex.aconyx.mcf.workflow.WorkFlowDataSource;
import com.fenranex.aconyx.mcf.workflow.getWorkFlows.response.ClinicalWorkflow;

import java.util.List;

public class WorkFlowRepository implements WorkFlowDataSource {
    private final MCStorage storage;
    private final WorkFlowAdapter adapter;
    /**
     * Null means not yet loaded; a fetch that delivers a null list leaves it null, so the next
     * request fetches again.
     */
    private List<ClinicalWorkflow> clinicalWorkflowList;
    private List<ClinicalWorkflow> historicalWorkflowList;


    public WorkFlowRepository(final MCStorage storage, final WorkFlowAdapter adapter) {
        this.storage = storage;
        this.adapter = adapter;
    }

    /**
     * The cached lists are not tied to a phone number, so requests for another number return the
     * earlier lists until this is called.
     */
    public void clearWorkflows() {
        clinicalWorkflowList = null;
        historicalWorkflowList = null;
    }

    @Override
    public void getWorkFlows(final String cellPhone, final LoadWorkFlowsCallback callback) {
        adapter.getWorkFlows(cellPhone, callback);
    }

    public void getClinicalWorkFlows(final String cellPhone, final LoadClinicalWorkFlowsCallback callback) {
        // On a cache hit the callback runs at once on the caller's thread; on a miss it runs
        // whenever the adapter calls back.
        if (clinicalWorkflowList == null) {
            getWorkFlows(cellPhone, new LoadWorkFlowsCallback() {
                @Override
                public void onWorkFlowLoaded(final List<ClinicalWorkflow> clinicalWorkflowList, final List<ClinicalWorkflow> historicalWorkflowList) {
                    // Both lists are stored even though only the clinical one is delivered, so a
                    // following getHistoricalWorkFlows call needs no fetch.
                    WorkFlowRepository.this.clinicalWorkflowList = clinicalWorkflowList;
                    WorkFlowRepository.this.historicalWorkflowList = historicalWorkflowList;
                    callback.onWorkFlowLoaded(clinicalWorkflowList);
                }

                @Override
                public void onFailure() {
                    // A failure leaves the cache untouched, so a retry fetches again.
                    callback.onFailure();
                }

                @Override
                public void onPercentageUpdate(final String percentage) {
                    // Progress strings are relayed unchanged under the callback's own method name.
                    callback.onPercentageLoaded(percentage);
                }
            });
        } else {
            callback.onWorkFlowLoaded(clinicalWorkflowList);
        }
    }

    public void getHistoricalWorkFlows(final String cellPhone, final LoadHistoricalWorkFlowsCallback callback) {
        // Mirrors getClinicalWorkFlows with the two lists' roles swapped; a fetch here also fills
        // the clinical cache.
        if (historicalWorkflowList == null) {
            getWorkFlows(cellPhone, new LoadWorkFlowsCallback() {
                @Override
                public void onWorkFlowLoaded(final List<ClinicalWorkflow> clinicalWorkflowList, final List<ClinicalWorkflow> historicalWorkflowList) {
                    WorkFlowRepository.this.clinicalWorkflowList = clinicalWorkflowList;
                    WorkFlowRepository.this.historicalWorkflowList = historicalWorkflowList;
                    callback.onWorkFlowLoaded(WorkFlowRepository.this.historicalWorkflowList);
                }

                @Override
                public void onFailure() {
                    callback.onFailure();
                }

                @Override
                public void onPercentageUpdate(final String percentage) {
                    callback.onPercentageLoaded(percentage);
                }
            });
        } else {
            callback.onWorkFlowLoaded(historicalWorkflowList);
        }
    }

    /**
     * From here on every method is a plain delegation, and reason, record, question and submit
     * results are never cached, so each call reaches the adapter.
     */
    @Override
    public void getNotAssessedReasons(final String cellPhone, final String reasonId, final LoadNotAssessedReasonsCallback callback) {
        adapter.getNotAssessedReasons(cellPhone, reasonId, callback);
    }

    @Override
    public void setNotAssessedReasons(final String cellPhone, final String workFlowId, final String neriNotAssessReasId, final SetNotAssessedReasonCallback callback) {
        adapter.setNotAssessedReasons(cellPhone, workFlowId, neriNotAssessReasId, callback);
    }

    @Override
    public void getAssessmentRecord(final String cellPhone, final String neriWorkflowId, final GetAssessmentRecordResponseCallback callback) {
        adapter.getAssessmentRecord(cellPhone, neriWorkflowId, callback);
    }

    @Override
    public void getWorkflowAssessmentQuestion(final String cellPhone, final String neriWorkFlowId, final String neriAssessRecId, final long texecuteSelRespId, final String param, final GetWorkflowAssessmentCallback callback) {
        adapter.getWorkflowAssessmentQuestion(cellPhone, neriWorkFlowId, neriAssessRecId, texecuteSelRespId, param, callback);

    }

    @Override
    public void submitWorkFlow(final String cellPhone, final String neriAssessRecId, final SubmitWorkflowCallback callback) {
        adapter.submitWorkFlow(cellPhone, neriAssessRecId, callback);
    }
}
