package allone.CADTS.proxy.net;

import allone.CADTS.comm.CADTSErr;
import allone.CADTS.comm.CADTSTradeIPData;
import allone.CADTS.comm.CADTSTradeOPData;
import allone.CADTS.proxy.exception.CADTSException;

/**
 * Blocks a caller in trade until a reply, an error or a timeout, then returns the reply data or
 * throws a CADTSException carrying ERR_OTHER, ERR_TIMEOUT or the received error code. tradeReturn
 * and both tradeErr overloads record the outcome and wake the waiter through callNotify, all under
 * the object's monitor.
 */
public class CADTSTradeWaitObj {
    private boolean isNotified = false;
    private boolean isTimedout = false;
    private boolean isSucceed = false;
    private String dataID;

    private CADTSTradeOPData tradeOP = null;
    private String errCode;
    
    public CADTSTradeWaitObj() {
        isNotified = false;
    }

    public synchronized CADTSTradeOPData trade(CADTSTradeIPData ip, long time)
            throws
            CADTSException {
        dataID = ip.getDataSerialID();
        long startTime = System.currentTimeMillis();

        try {
            // If a result was delivered before trade was entered, no wait happens and the stored
            // outcome is used directly.
            if (!isNotified) {
                // Stays true unless callNotify runs during the wait, so a plain timeout ends in
                // ERR_TIMEOUT.
                isTimedout = true;
                // A time of zero or below waits with no limit.
                if (time <= 0) {
                    wait();
                } else {
                    wait(time);
                }
            }

        } catch (Exception ex) {
            CADTSException ex1 = new CADTSException();
            ex1.setErrCode("ERR_OTHER");
            ex1.setMessage("CADTS data wait err!Interrupted!Data ID=" + dataID +
                          ",ex=" + ex.toString());
            throw ex1;
        }

        if (isTimedout) {
            CADTSException ex1 = new CADTSException();
            ex1.setErrCode("ERR_TIMEOUT");
            ex1.setMessage("CADTS data wait timed out! Data ID=" + dataID +
                          ",Timeout=" + time +
                          ", trade used time=" + (System.currentTimeMillis() - startTime) + "ms");
            throw ex1;
        }
        
        // Reached after a notify; isSucceed is false only when a tradeErr overload set errCode.
        if(!isSucceed){
            CADTSException ex1 = new CADTSException();
            ex1.setErrCode(errCode);
            ex1.setMessage("CADTS trade failed! Data ID=" + dataID +
                          ",errCode=" + errCode);
            throw ex1;
        }

        return tradeOP;
    }

    public synchronized void tradeReturn(CADTSTradeOPData opdata) {
        isSucceed = true;
        tradeOP = opdata;
        callNotify();
    }
    
    public synchronized void tradeErr(CADTSErr err) {
        isSucceed = false;
        errCode = err.getErrCode();
        callNotify();
    }
    
    public synchronized void tradeErr(String errCode) {
        isSucceed = false;
        this.errCode = errCode;
        callNotify();
    }

    private synchronized void callNotify() {
        isNotified = true;
        isTimedout = false;
        notifyAll();
    }

}
