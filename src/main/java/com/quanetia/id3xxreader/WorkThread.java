/*
 * Runs a callback over and over on its own thread, sleeping 500 ms between runs, and parks on a
 * lock while paused. pauseThread only sets a flag, so a task in progress finishes and the loop
 * parks at its next check; resumeThread clears the flag and wakes it. An interrupt during the
 * sleep or while parked ends the thread, as does a NullPointerException escaping the task.
 */
package com.quanetia.id3xxreader;

public class WorkThread extends Thread{
   public  static final String TAG ="WorkThread";

    private final Object lock = new Object();
    /**
     * volatile so a flag changed by another thread is seen by the loop without taking the lock.
     */
    private volatile boolean pause = false;

    private Callback callback;

    public WorkThread(Callback callback) {
        this.callback = callback;
    }

    void pauseThread() {
        this.pause = true;
    }

    void resumeThread() {
        this.pause = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void onPause() {
        synchronized (lock) {
            try {
                // Checked under the lock, so a resume that came first is not missed.
                if (pause) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // wait clears the interrupt status when it throws, so it is set again here for run
                // to see.
                interrupt();
            }
        }
    }


    @Override
    public void run() {
        super.run();
        int i=0;
        try {
            while (true) {
                if (pause) {
                    onPause();
                    // An interrupt while paused ends the thread, as one during the sleep does.
                    if (isInterrupted()) {
                        return;
                    }
                    continue;
                }

                if (callback != null) {
                    this.callback.runTask();
                }
                try {
                    System.out.println(TAG+"--:" + i);
                    Thread.sleep(500);
                    i++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }catch(NullPointerException e) {
                e.printStackTrace();
            }
    }

    public boolean isPause() {
        return pause;
    }


    public interface Callback {
        void runTask();
    }
}
