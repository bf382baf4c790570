package com.garvarex.tools;

import java.util.HashMap;
import java.util.UUID;

/**
 * Registry of jobs keyed by their id, with jobnames mapping a name to an id.
 */
public class zCron {

    enum JobState {
        INITIAL,        //NewlyCreated, not submitted
        PENDING,        //Submitted, waiting for thread to pick it up
        EXECUTING,        //Being executed
        FINISHED,        //Execution finished, awaiting startagain time
        ERROR,            //Error while executing
    }

    public class Job {
        /**
         * Per-job lock, separate from the registry lock below.
         */
        Object mutex = new Object();
        UUID id;
        String name;
        JobState state = JobState.INITIAL;
        boolean active;        //if true, job is processed by thread.  If false, job is ignored.
        long starttime;
        long previousstarttime;
        long previousstoptime;
        long previousduration;
        long period;
        Thread thread;

        //Constructor
        Job() {
            // A random id keeps jobs apart in the jobs map even when they share a name.
            this.id = java.util.UUID.randomUUID();
            this.name = "{ Not Defined }";
            this.starttime = 0;
            this.previousstarttime = 0;
            this.previousstoptime = 0;
            this.previousduration = 0;
            this.period = 0;        //Must be filled in by client

            this.thread = null;
        }

        boolean WorkWrapper() {
            return true;
        }

        //Almost everything depends on sub class - define work to be done here
        boolean Work() {

            return true;
        }

    }
    
    /**
     * Guards the jobs map. HashMap is not thread-safe, so every access must hold this lock.
     */
    Object mutex = new Object();

    HashMap<UUID, Job> jobs = new HashMap<UUID, Job>();
    HashMap<String, UUID> jobnames = new HashMap<String, UUID>();

    boolean Start() {
        boolean retval = false;

        return retval;
    }

    boolean Stop() {
        boolean retval = false;

        RemoveAllJobs();
        return retval;
    }

    boolean SubmitJob(Job job) {
        boolean retval = false;
        // A null job is refused with false.
        if (job == null) {
            return retval;
        }
        // Only INITIAL jobs are stored; any other state returns false. The state is not changed
        // here, so submitting the same job again just replaces its entry under the same id.
        // jobnames is not updated.
        if (job.state == JobState.INITIAL) {
            //new job, empty - submit job to queue
            //lock on store mutex
            synchronized (mutex) {
                jobs.put(job.id, job);
                retval = true;
            }
        }
        return retval;
    }

    boolean RemoveJob(UUID id) {
        boolean retval = false;

        return retval;
    }

    boolean RemoveJob(String name) {
        boolean retval = false;

        return retval;
    }

    boolean RemoveAllJobs() {
        boolean retval = false;

        return retval;
    }

    @Override
    public String toString() {
        String retval = "";

        return retval;
    }

}
