package com.fenranex.aconyx.mcf.assignment.activePatientList.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the active patient list request: the department whose patients are asked for ("" for
 * all).
 */
public class MessageBody {
    @SerializedName("patient-department")
    @Expose
    private String patientDepartment;

    public void setPatientDepartment(String patientDepartment) {
        this.patientDepartment = patientDepartment;
    }
}
