/*
 * Response that wraps a single patient as a UserPojo, which stays null until setPatient is called.
 */
package com.ixratec.client.api;

public class GetRemotePatientResponse implements BeeResponse {
    private UserPojo patient;

    public UserPojo getPatient() {
        return patient;
    }

    public void setPatient(UserPojo patient) {
        this.patient = patient;
    }
}
