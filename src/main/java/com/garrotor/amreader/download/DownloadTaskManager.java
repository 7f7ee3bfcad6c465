/*
 * Coordinates per-issue download executors through static state so that, outside a story task, one
 * registered issue executor runs at a time. putTask stores each executor under an ID in a map and
 * a FIFO queue and, unless a story task is set, pauses it when another is already registered;
 * runningIssueId names the active one, changeRunningTask swaps it, and removeRunningTask hands
 * control to the oldest remaining ID. cancelTask and the remove methods stop an executor with
 * pause, purge and shutdown and drop it from both collections. Two shared single executors,
 * created lazily, sit outside that registry.
 */
package com.garrotor.amreader.download;

import android.util.Log;

import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.executor.DownloadExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DownloadTaskManager {

    public static DownloadExecutor mainExecutor;
    private static DownloadExecutor secondaryExecutor;
    /**
     * Half the processor count plus one, or 2 when that half is 0: 8 cores give 5, 3 cores give 2,
     * and 1 core gives 2 because 1/2 is 0 in integer division.
     */
    public static final int POOL_SIZE = Runtime.getRuntime().availableProcessors()/2 > 0 ? Runtime.getRuntime().availableProcessors()/2 + 1 : 2;
    public static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.MINUTES;
    /**
     * taskOrder and tasks are added to and removed from together, so the queue head is the oldest
     * registered ID still present.
     */
    private static Queue<String> taskOrder = new LinkedList<String>();
    private static HashMap<String, DownloadExecutor> tasks = new HashMap<String, DownloadExecutor>();
    /**
     * An empty string means none; these three IDs are public and the story and issue IDs are set
     * by callers, while putTask and removeStoryTask read storyTaskId to decide pausing.
     */
    public static String runningIssueId = "";
    public static String storyTaskId = "";
    public static String issueTaskId = "";
    /**
     * Created on first call and reused until shutdownMainExecutor sets the field back to null.
     */
    public static DownloadExecutor getMainExecutor() {
        if(mainExecutor == null){
            mainExecutor = new DownloadExecutor(
                            1,
                            1,
                            1,
                            TimeUnit.MINUTES,
                            new LinkedBlockingQueue<Runnable>());
        }
        return mainExecutor;
    }

    public static DownloadExecutor getTask(String taskId) {
        return tasks.get(taskId);
    }
    /**
     * A repeated ID is ignored, so the passed executor is neither stored nor paused. With no story
     * task, the first put leaves size 1 and becomes running, and a second makes size 2 and is
     * paused until resumeTask or changeRunningTask selects it; while storyTaskId is set, new tasks
     * are neither paused nor made running.
     */
    public static void putTask(String taskId, DownloadExecutor task) {
        Log.w("DownloadManager", "putDownloadTask " + taskId + ", task count="+tasks.size());
        if(!tasks.containsKey(taskId)) {
            taskOrder.add(taskId);
            tasks.put(taskId, task);
            // another task is already queued: hold the new one until it is resumed
            if (tasks.size() >= 2 && storyTaskId.isEmpty())
                task.pause();
            else {
                if (storyTaskId.isEmpty())
                    runningIssueId = taskId;
            }
        }
    }
    public static DownloadExecutor getSecondaryExecutor() {
        if(secondaryExecutor == null){
            secondaryExecutor = new DownloadExecutor(
                            1,
                            1,
                            1,
                            TimeUnit.MINUTES,
                            new LinkedBlockingQueue<Runnable>());
        }
        return secondaryExecutor;
    }
    /**
     * Does nothing for an unknown ID or the one already running; otherwise the current task is
     * paused before the new one resumes, so two issue executors are not left running together.
     */
    public static void changeRunningTask(String taskId) {
        if(tasks.containsKey(taskId)){
            if (!runningIssueId.equals(taskId)) {
                pauseTask(runningIssueId);
                runningIssueId = taskId;
                Log.w("DownloadManager", "change runningTask to -->" + taskId);
                resumeTask(taskId);
            }
        }
    }
    /**
     * cancelTask has already dropped the running ID, so the queue head is the oldest remaining
     * task and resumeTask makes it running; with an empty queue runningIssueId becomes empty.
     */
    public static void removeRunningTask() {
        cancelTask(runningIssueId);
        taskOrder.remove(runningIssueId);
        if(!taskOrder.isEmpty())
            resumeTask(taskOrder.peek());
        else
            runningIssueId = "";
    }
    /**
     * Unknown IDs are ignored, and runningIssueId is left unchanged, which is why
     * removeRunningTask chooses the successor itself.
     */
    public static void cancelTask(String taskId) {
        if(tasks.containsKey(taskId)) {
            DownloadExecutor task = tasks.get(taskId);
            if (task != null) {
                task.pause();
                task.purge();
                task.shutdown();
            }

            taskOrder.remove(taskId);
            tasks.remove(taskId);
        }
    }

    public static void pauseRunningTask() {
        if(tasks.containsKey(runningIssueId)) {
            Log.w("DownloadManager", "Pause downloading issue" + runningIssueId);
            DownloadExecutor task = tasks.get(runningIssueId);
            task.pause();

        }
    }
    public static void pauseTask(String taskId) {
        if(tasks.containsKey(taskId)) {
            DownloadExecutor task = tasks.get(taskId);
            task.pause();
        }
    }

    /**
     * Unlike resumeTask, this does not change runningIssueId.
     */
    public static void resumeRunningTask() {
        if(tasks.containsKey(runningIssueId)) {
            Log.w("DownloadManager","resume downloading issue" + runningIssueId);
            DownloadExecutor task = tasks.get(runningIssueId);
            task.resume();
        }
    }

    /**
     * Marks taskId as running without pausing the previous task; changeRunningTask pauses it
     * first.
     */
    public static void resumeTask(String taskId) {
        if(tasks.containsKey(taskId)) {
            runningIssueId = taskId;
            DownloadExecutor task = tasks.get(taskId);
            task.resume();
        }
    }

    /**
     * Clears storyTaskId only when that ID is registered, then resumes the running issue task
     * whether or not anything was removed.
     */
    public static void removeStoryTask() {
        if(tasks.containsKey(storyTaskId)) {
            Log.w("DownloadManager","remove current Story task -->" + storyTaskId);
            DownloadExecutor task = tasks.get(storyTaskId);
            if(task != null) {
                task.pause();
                task.purge();
                task.shutdown();
            }

            taskOrder.remove(storyTaskId);
            tasks.remove(storyTaskId);
            storyTaskId = "";
        }
        resumeRunningTask();
    }
    /**
     * Clears issueTaskId only when it is registered, then resumes the running issue task in either
     * case.
     */
    public static void removeIssueTask() {
        if(tasks.containsKey(issueTaskId)) {
            DownloadExecutor task = tasks.get(issueTaskId);
            if(task != null) {
                task.pause();
                task.purge();
                task.shutdown();
            }
            taskOrder.remove(issueTaskId);
            tasks.remove(issueTaskId);
            issueTaskId = "";
        }
        resumeRunningTask();
    }
    /**
     * Removes the IDs reported by the application rather than the internal queue, copied into a
     * local list first so the loop does not iterate that collection directly; registered IDs
     * outside it stay, and runningIssueId and issueTaskId keep their values.
     */
    public static void removeAllTasks() {
        Log.d("DownloadManager", "removeAllDownloadTask");
        pauseRunningTask();
        storyTaskId = "";
        ArrayList<String> allTaskIds = new ArrayList<String>();
        for(String id:ReaderApplication.getInstance().getDownloadTaskIds())
        {
            allTaskIds.add(id);
        }
        for(String taskId: allTaskIds) {
            if(tasks.containsKey(taskId))
            {
                DownloadExecutor task = tasks.get(taskId);
                if(task != null)
                {
                    task.pause();
                    task.purge();
                    task.shutdown();
                }
                taskOrder.remove(taskId);
                tasks.remove(taskId);
            }

        }

    }
    /**
     * Setting the field to null makes the next getMainExecutor call build a fresh executor.
     */
    public static void shutdownMainExecutor(){
        if(mainExecutor != null) {
            mainExecutor.pause();
            mainExecutor.purge();
            mainExecutor.shutdown();
            mainExecutor = null;
        }
    }
    public static void shutdownSecondaryExecutor(){
        if(secondaryExecutor != null) {
            secondaryExecutor.pause();
            secondaryExecutor.purge();
            secondaryExecutor.shutdown();
            secondaryExecutor = null;
        }

    }
}
