/*
 * Applies a Worker to each element of an Iterable on a fixed pool of m_nThreads threads. run()
 * submits one WorkerLoop per thread, all sharing a bounded queue of capacity m_nThreads, then
 * feeds items with a blocking put, so the caller waits while workers are behind. When feeding ends
 * it sets the volatile m_stopRequested flag, shuts the pool down and waits for it. Each WorkerLoop
 * logs and skips any RuntimeException the worker throws.
 */
package ca.selmetor.ict.nlp.structpred.Common.Util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ThreadedForEach<T> {
    static final Logger log = Logger.getRootLogger();
    private volatile boolean m_stopRequested;
    private int m_nThreads;
    private Worker<T> m_worker;

    private class WorkerLoop implements Runnable {
        BlockingQueue<T> m_queue;
        public WorkerLoop(BlockingQueue<T> q) { m_queue = q; }
        public void run() {
            // Exits only once feeding has finished and the queue is drained, so items still queued
            // when the flag flips are still processed.
            while (!m_stopRequested || !m_queue.isEmpty()) {
                T t = null;
                // Poll with a timeout so the stop flag is re-checked once the input is exhausted
                try { t = m_queue.poll(100, TimeUnit.MILLISECONDS); }
                catch (InterruptedException e) {
                	log.warn("Queue poll interrupted", e);
                    // Restores the interrupt status that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
                if (t != null) {
                    try {
                        m_worker.work(t);
                    } catch (RuntimeException e) {
                        log.error("Worker failed on item", e);
                    }
                }
            }
        }
    }

    public interface Worker<T> {
        void work(T t);
    }

    public ThreadedForEach(Worker<T> worker, int nThreads) {
        m_nThreads = nThreads;
        m_worker = worker;
    }

    public void run(Iterable<T> list) throws InterruptedException {
        m_stopRequested = false;
        ExecutorService exec = Executors.newFixedThreadPool(m_nThreads);
        ArrayBlockingQueue<T> queue = new ArrayBlockingQueue<T>(m_nThreads);
        try {
            for (int i = 0; i < m_nThreads; i++) {
                exec.submit(new WorkerLoop(queue));
            }
            for (T t : list) {
                queue.put(t);
            }
            m_stopRequested = true;
        } 
        catch (InterruptedException e) {
            throw e;
        }
        finally {
            m_stopRequested = true;
            exec.shutdown();
        }
        // Reached only when feeding completed; blocks until every WorkerLoop has emptied the queue
        // and returned.
        exec.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        assert (queue.isEmpty());
    }
}
// vim:et:sw=4
