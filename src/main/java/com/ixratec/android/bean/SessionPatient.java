/*
 * Pairs one Study with one User under the names session and patient, so both travel as a single
 * value; the constructor sets both, and setters replace either one later.
 */
package com.ixratec.android.bean;

import com.ixratec.android.entities.Study;
import com.ixratec.android.entities.User;

public class SessionPatient {

    private Study session;
    private User patient;

    public SessionPatient(Study session, User patient) {
        this.session = session;
        this.patient = patient;
    }

    public Study getSession() {
        return session;
    }

    public void setSession(Study session) {
        this.session = session;
    }

    public User getPatient() {
        return patient;
    }

    public void setPatient(User patient) {
        this.patient = patient;
    }
}
