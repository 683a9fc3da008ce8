package com.renmeno.nio.common;

import com.renmeno.nio.util.TmaxAliveChecker;
import com.renmeno.nio.util.TmaxAliveInfo;
import com.renmeno.nio.webt.CheckNetworkConnection;

import tmax.webt.io.WebtLogger;

/**
 * 설명 : client 에서 ping msg 를 이용해 network status 를 확인 하는 thread 
 */
public class NPingAliveCheck extends Thread {

    private TmaxAliveChecker checker;
    private CheckNetworkConnection endpoint;
    private int period;
    private int aliveTimeout;
    private volatile boolean stop;
    /**
     * 설명 : 기본 생성자
     * @param endPoint : main 과의 network 연결이 되어있는 channel
     * @param period : network alive 검사 주기
     */
    public NPingAliveCheck(TmaxAliveChecker checker, CheckNetworkConnection endPoint, int period, int aliveTimeout) {
        this.checker = checker;
        this.endpoint = endPoint;
        this.period = period;
        this.aliveTimeout = aliveTimeout;
        this.stop = false;
    }

    /**
     * 설명 : check stop
     */
    public synchronized void stopCheck() {
        // notifyAll does not end a sleep(); the loop sees stop after the current sleep ends or
        // after wakeChecker interrupts it.
        stop = true;
        this.notifyAll();
    }

    /**
     * 설명 : ping check
     */
    public void run() {
    	WebtLogger.getDefaultLogger().info("start network ping check");
        // Each cycle checks the connection, reports to the checker, then sleeps period
        // milliseconds.
        while (!stop) {
            TmaxAliveInfo info = endpoint.checkNetworkConnectMain(aliveTimeout);
            checker.status(info);
            try {
                sleep(period);
            } catch (InterruptedException e) {
                // An interrupt while running only cuts the sleep short and forces an immediate
                // recheck; once stop is set, the thread exits.
                if (!stop) {
                	WebtLogger.getDefaultLogger().log("monitor wake sleep");
                } else {
                	WebtLogger.getDefaultLogger().log("monitoring network fail main server stoped " + e);
                    return;
                }
            }
        }
    }

    public void wakeChecker() {
        synchronized(this) {
            this.interrupt();
        }
    }
}
