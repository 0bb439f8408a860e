/*
 * Standalone program that listens on the NotifyData channel names through DbNotifyThread and logs
 * every notification with its payload in callback. main starts listening, then joins the thread,
 * so it runs until that thread ends.
 */
package com.lorriren.dosis.util.data;

import java.util.ArrayList;

import org.apache.log4j.Logger;

class TestDbMultiNotifyListener1 extends DbNotifyThread
{
    /**
     * Stack element 1 is this class's static initializer, so the logger is named after this class.
     */
    private static final Logger logger = Logger.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());
    
    public TestDbMultiNotifyListener1(String app_name, ArrayList<String> listenMap)
    {
        super(app_name, listenMap);
    }

    @Override
    public void callback(String notification, String payload)
    {
        logger.info("MyDbNotify::callback notification: " + notification + ", with payload: " + payload);
    }

    public static void main(String[] args) throws InterruptedException
    {
        DbNotifyThread dbn = new TestDbMultiNotifyListener1("DbNotify-TestApp", new NotifyData().getData());

        dbn.listen();
        logger.info("Now Listening...");
        dbn.join();
        logger.info("Finished");      
    }
}
