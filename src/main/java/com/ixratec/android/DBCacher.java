package com.ixratec.android;

import com.ixratec.android.entities.Study;
import com.ixratec.android.entities.User;

import java.util.List;

/** This class used for database calls optimization */
class DBCacher {

    private boolean enabled;

    /**
     * Fields are volatile so a list saved on one thread is seen by readers on another. The list
     * itself is stored as given, not copied.
     */
    private volatile List<User> users;
    private volatile List<Study> studies;

    DBCacher(){}

    DBCacher(boolean enabled){
        this.enabled = enabled;
    }


    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void saveUsers(List<User> users) {
        this.users = users;
    }

    public void saveStudies(List<Study> studies) {
        this.studies = studies;
    }

    /**
     * Any single-item change drops the whole cached list, so the next read goes back to the
     * database.
     */
    public void saveUser(User user){
        //TODO it is not implemented
        users = null;
    }

    public void saveStudy(Study study){
        //TODO it is not implemented
        studies = null;
    }

    public void deleteUser(User user){
        //TODO it is not implemented
        users = null;
    }

    public void deleteStudy(Study study){
        //TODO it is not implemented
        studies = null;
    }

    public List<User> getUsers() {
        // Returns null when disabled, unset or empty, which callers treat as a cache miss. An
        // empty result is therefore never served from the cache.
        List<User> users = this.users;
        return enabled && users != null && users.size() > 0 ? users : null;
    }

    public List<Study> getStudies() {
        List<Study> studies = this.studies;
        return enabled && studies != null && studies.size() > 0 ? studies : null;
    }
}
