package com.lorriren.dosis.util.comm;

public abstract class Io {
    public abstract boolean open();
    public abstract boolean close();
    /**
     * Returns true when sent; FilePoll throws UnsupportedOperationException because it only
     * receives.
     */
    public abstract boolean sendMsg(String msg);
    
    /**
     * Callback for each message received; FilePoll searches the returned text for "NACK" to decide
     * if a file failed. Each form calls the other, so an implementer overrides exactly one: the
     * context form, or the older form without a context.
     */
    public interface recMsgCallback {
        public default String msgReceived(Object context, String msg) {
            return msgReceived(msg);
        }

        public default String msgReceived(String msg) {
            return msgReceived(null, msg);
        }
    }
    /**
     * File poll events; FilePoll fires filepollPollingDir, filepollOpenedFile and
     * filepollClosedFile.
     */
    public interface fileEvents {
        public void filepollPollingDir(Object context, String path);
        public void filepollOpenedFile(Object context, String path);
        public void filepollReadFile(Object context, String path);
        public void filepollClosedFile(Object context, String path);
        public void filepollErrorFile(Object context, String path);
        public void filepollErrorDir(Object context, String path);
        public void filepollStoppedPollingDir(Object context, String path);
    }
    public interface socketEvents {
        public void socketOpened(Object context, String path); 
        public void socketListening(Object context, String path); 
        public void socketClosed(Object context, String path);
        public void socketError(Object context, String path);
    }
    
    public interface serialEvents {
        public void serialOpened(Object context, String path); 
        public void serialClosed(Object context, String path);
        public void serialError(Object context, String path);
    }
    
}
