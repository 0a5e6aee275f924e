/*
 * Keeps patient and study records in step between local storage and the cloud, both reached
 * through AccountManager and AppController. forceSynchronization queues a SynchronizationTask on a
 * single daemon thread that start creates. Each task runs patient synchronization, then study
 * synchronization, each guarded on its own, and then frees its slot in tasksInQueue. Conflicts are
 * settled by comparing GMT update times. stop shuts the executor down, and a later
 * forceSynchronization calls start, which builds a new one.
 */
package com.ixratec.android;

import android.content.Context;

import com.torvebex.application.AppController;
import com.torvebex.log.AppLogger;
import com.ixratec.android.entities.Study;
import com.ixratec.android.entities.User;
import com.ixratec.client.BeeClientException;
import com.ixratec.client.api.BeeServiceException;
import com.ixratec.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class for synchronization patient and study information
 */
public class Synchronizer {

    private final Context context;

    private final AccountManager accountManager;

    public static final TimeUnit PATIENT_SYNCHRONIZATION_UNIT = TimeUnit.MINUTES;

    public static final long PATIENT_SYNCHRONIZATION_INTERVAL = 5;

    public static final int MAX_TASKS_IN_QUEUE = 2;

    private ScheduledExecutorService patientScheduler;

    private ScheduledFuture<?> patientFuture;

    /**
     * Volatile so that isRun and other threads see changes made by start and stop.
     */
    private volatile boolean run;

    /**
     * Counts tasks that have been submitted and have not yet finished.
     */
    private AtomicInteger tasksInQueue = new AtomicInteger(0);

    public static final String LOG_TAG = "[synchronizer]";

    public Synchronizer(AccountManager accountManager, Context context) {
        this.accountManager = accountManager;
        this.context = context;
    }

    /**
     * Method used for start background synchronization service
     */
    public void start(){
        // Does nothing when already running, so repeated calls keep the same executor.
        if(!run){
            run = true;
            patientScheduler = Executors.newSingleThreadScheduledExecutor(
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread thread = new Thread(r);
                            // A daemon thread does not keep the process alive while a sync is
                            // pending.
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
        }
    }

    public void stop(){
        if(run){
            if(patientFuture != null) {
                // Passing false lets a task that is already running finish.
                patientFuture.cancel(false);
            }
            // shutdown refuses new tasks but still runs the ones already queued.
            patientScheduler.shutdown();
            run = false;
        }
    }

    public boolean isRun() {
        return run;
    }

    public void forceSynchronization(){
        // Example: with one task running and one waiting, the count is 2, so a third call returns
        // without queuing. The count drops only when a task ends.
        if(tasksInQueue.get() < MAX_TASKS_IN_QUEUE) {
            tasksInQueue.incrementAndGet();
            // Needed after stop: start then builds a fresh executor, so submit does not reach the
            // one that was shut down.
            start();
            patientScheduler.submit(new SynchronizationTask());
        }
    }

    /**
     * Method used for synchronization patients information between cloud and local storages
     * @throws BeeClientException
     * @throws BeeServiceException
     */
    private void synchronizePatients() throws BeeClientException, BeeServiceException {
        List<User> localUsers = this.accountManager.listPatients(null);
        List<User> remoteUsers = this.accountManager.loadPatients();
        // Only local users are indexed, and each remote user is looked up in this map.
        UserMap localUserMap = createUserMap(localUsers);
        List<User> updateLocal = new ArrayList<>();
        List<User> updateRemote = new ArrayList<>();
        for (User remoteUser : remoteUsers) {
            User localUser = null;
            // Remote users with a hash id are matched on the local hash id. The others are
            // matched on the local bee hash id.
            if (remoteUser.getHashId() != null) {
                localUser = localUserMap.getByHashId(remoteUser.getHashId());
            } else {
                localUser = localUserMap.getByBeeHashId(remoteUser.getBeeHashId());
            }
            if (localUser != null) {
                // Local is strictly newer: keep the local data but take the remote checksum, then
                // push local to the cloud.
                if (remoteUser.getUpdateTimeGMT().before(localUser.getUpdateTimeGMT())) {
                    localUser.setChecksum(remoteUser.getChecksum());
                    updateRemote.add(localUser);
                } else {
                    // Equal times or a newer remote: the remote record replaces the local one.
                    updateLocal.add(remoteUser);
                }
            } else {
                // No local match. A remote user without a hash id gets one from genHashIdIfNeed,
                // is stamped with the current time and is pushed back. Every unmatched remote user
                // is also saved locally.
                if (StringUtils.isBlank(remoteUser.getHashId())) {
                    this.accountManager.genHashIdIfNeed(remoteUser);
                    remoteUser.setUpdateTimeGMT(new Date());
                    updateRemote.add(remoteUser);
                }
                updateLocal.add(remoteUser);
            }
        }
        // All local saves happen before any remote update.
        this.accountManager.saveUsers(updateLocal);
        updatePatients(updateRemote);
    }

    private void updatePatients(List<User> users) {
        for (User user : users) {
            try {
                // Each user is updated on its own, so one failure is logged and the loop goes on
                // to the next user.
                this.accountManager.updatePatient(user);
            } catch (Exception e) {
                loge("Unable update patient " + user.getHashId() + " " + user.getBeeHashId() + " " + e.getMessage());
            }
        }
    }

    private UserMap createUserMap(List<User> users) {
        UserMap userMap = new UserMap(users.size());
        for (User user : users) {
            // A user is indexed under both ids. HashMap accepts null keys, so users missing an id
            // share the null key, and for any key the last user put wins.
            userMap.put(user.getHashId(), user.getBeeHashId(), user);
        }
        return userMap;
    }

    /**
     * Method used for synchronization study information between cloud and local storages
     */
    private void synchronizeStudies() throws BeeServiceException, BeeClientException {
        List<Study> remoteStudies = this.accountManager.loadStudies();
        // Remote studies are saved locally before the local sessions are listed.
        this.accountManager.saveStudies(remoteStudies);
        List<Study> localStudies = AppController.getInstance(context).listLocalSessions(false, true);
        Map<String, Study> studyMap = createStudyMap(localStudies);
        List<Study> updateLocalList = new ArrayList<>();
        List<Study> updateRemoteList = new ArrayList<>();

        for (Study remoteStudy : remoteStudies) {
            // A missing update time counts as the epoch. Example: remote null and local dated
            // gives epoch before that date, so the local study is pushed.
            if (remoteStudy.getUpdateTimeGMT() == null) {
                remoteStudy.setUpdateTimeGMT(new Date(0));
            }
            Study localStudy = studyMap.get(remoteStudy.getStudyHashId());
            if (localStudy != null) {
                if (localStudy.getUpdateTimeGMT() == null) {
                    localStudy.setUpdateTimeGMT(new Date(0));
                }
                // Equal times match neither branch, so the study is left alone. A remote study
                // with no local session is handled only by saveStudies above.
                if (remoteStudy.getUpdateTimeGMT().after(localStudy.getUpdateTimeGMT())) {
                    updateLocalList.add(remoteStudy);
                } else if (remoteStudy.getUpdateTimeGMT().before(localStudy.getUpdateTimeGMT())) {
                    // Before the push, the local study takes the remote bucket, prefix and bee
                    // ids.
                    localStudy.setBucket(remoteStudy.getBucket());
                    localStudy.setStudyPrefix(remoteStudy.getStudyPrefix());
                    localStudy.setStudyBeeHashId(remoteStudy.getStudyBeeHashId());
                    localStudy.setDoctorBeeHashId(remoteStudy.getDoctorBeeHashId());
                    updateRemoteList.add(localStudy);
                }
            }
        }

        updateLocalStudies(updateLocalList);
        updateRemoteStudies(updateRemoteList);
    }

    private void updateLocalStudies(List<Study> studies) {
        for (Study study : studies) {
            try {
                this.accountManager.updateLocalStudy(study);
            } catch (Exception e) {
                loge("Unable to update local study " + study.getStudyHashId(), e);
            }
        }
    }

    private void updateRemoteStudies(List<Study> studies) {
        for (Study study : studies) {
            try {
                this.accountManager.updateRemoteStudy(study);
            } catch (Exception e) {
                loge("Unable to update remote study " + study.getStudyHashId(), e);
            }
        }
    }

    private Map<String, Study> createStudyMap(List<Study> studies) {
        Map<String, Study> result = new HashMap<>(studies.size());
        for (Study loadedStudy : studies) {
            String hashId = loadedStudy.getStudyHashId();
            // A study without a hash id cannot be matched, so it is left out. When two studies
            // share an id, the later one wins.
            if (hashId != null) {
                result.put(loadedStudy.getStudyHashId(), loadedStudy);
            }
        }
        return result;
    }

    /**
     * Only this form adds LOG_TAG. The two-argument form logs the message as it is.
     */
    private void loge(String message){
        AppLogger.e(LOG_TAG + " " + message);
    }

    private void loge(String message, Throwable t){
        AppLogger.e(message, t);
    }

    private class SynchronizationTask implements Runnable {

        @Override
        public void run() {
            try {
                synchronizePatients();
            } catch (Exception e) {
                loge("Patient synchronization fault", e);
            }
            try {
                synchronizeStudies();
            } catch (Exception e) {
                loge("Study synchronization fault", e);
            }
            // Both steps catch Exception, so this line is reached even when either step fails, and
            // the queue slot is freed.
            tasksInQueue.decrementAndGet();
        }
    }

    private class UserMap {

        private Map<String, User> hashIdMap;
        private Map<String, User> beeHashIdMap;

        private UserMap() {
            hashIdMap = new HashMap<>();
            beeHashIdMap = new HashMap<>();
        }

        private UserMap(int capacity){
            hashIdMap = new HashMap<>(capacity);
            beeHashIdMap = new HashMap<>(capacity);
        }

        public void put(String hashId, String beeHashId, User user) {
            hashIdMap.put(hashId, user);
            beeHashIdMap.put(beeHashId, user);
        }

        public User getByHashId(String hashId) {
            return hashIdMap.get(hashId);
        }

        public User getByBeeHashId(String beeHashId) {
            return beeHashIdMap.get(beeHashId);
        }
    }
}
