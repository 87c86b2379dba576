/*
 * Provides request/reply calls over a proxy link: trade packs an object, sends it as
 * CADTSTradeIPData and blocks on a CADTSTradeWaitObj registered under the data's serial ID until
 * dealWithRecObj delivers the matching reply or error. checkCADTSSpeed does the same for pings
 * with CADTSPingWaitObj. Incoming requests addressed to this proxy name run on a CADTSThreadPool,
 * which unpacks them, hands them to the ICmdReceiver and sends back a reply or a CADTSErr. init
 * must run before use, and destroy fails every pending trade with ERR_OTHER.
 */
package allone.CADTS.proxy.net;

import allone.CADTS.comm.CADTSErr;
import allone.CADTS.comm.CADTSPing;
import allone.CADTS.comm.CADTSTradeIPData;
import allone.CADTS.comm.CADTSTradeOPData;
import allone.CADTS.proxy.ICmdReceiver;
import allone.CADTS.proxy.exception.CADTSException;
import allone.util.io.MultiByteArray;

import java.util.HashMap;
import java.util.Iterator;

/**
 *
 * 提供同步的CMD交互操作
 */
public class CMDManager
        extends ProxyManager {

    /**
     * Pending trades keyed by request serial ID; an entry is removed by the reply handler when
     * matched or by the waiter's finally block.
     */
    private HashMap m_dataWaitForCallBackIDMap = new HashMap();
    private ICmdReceiver receiver;
    private CADTSThreadPool threadPool;

    /**
     * Pending pings keyed by ping ID, guarded by its own monitor.
     */
    private HashMap<String, CADTSPingWaitObj> m_WaitForPingBackIDMap = new HashMap();

    public CMDManager(String servName, String proxyName) {
        super(servName, proxyName);
        proxyType = "CMD";
    }

    public void init(String ip, int port, ICmdReceiver rec) {
        receiver = rec;
        // 10 initial workers, at most 600 concurrent request handlers, a 60 s idle threshold and a
        // trim check every 30 s.
        threadPool = new CADTSThreadPool(10, 600, 60000, 30000);
        super.init(ip, port);
    }

    /**
     *
     * @param pingtimeout The ping timeout. if <=0 then use block.
     * @return long return -1 if has exception or timeout.Otherwise, return the ping usetime on ms.
     */
    public long checkCADTSSpeed(long pingtimeout) {
        // Without an initialised proxy no ping is sent and -1 is returned.
        if (proxy != null && isProxyInited()) {
            CADTSPing ping = new CADTSPing();
            CADTSPingWaitObj wait = new CADTSPingWaitObj(ping.getID());
            synchronized (m_WaitForPingBackIDMap) {
                // Registered before sending so that a fast reply finds its waiter.
                m_WaitForPingBackIDMap.put(ping.getID(), wait);
            }
            proxy.addDataToSend(ping);
            try {
                return wait.waitForPingBack(pingtimeout);
            } finally {
                // Removes the entry whatever the outcome, covering timeout and interruption; on a
                // normal reply dealWithRecObj has already removed it.
                synchronized (m_WaitForPingBackIDMap) {
                    if (m_WaitForPingBackIDMap.containsKey(ping.getID())) {
                        m_WaitForPingBackIDMap.remove(ping.getID());
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     *
     * @param toServer String
     * @param functionName String
     * @param dataName String
     * @param oridata Object
     * @param needGZip boolean
     * @param timeout long unit ms.
     * @return Object
     * @throws CADTSException
     */
    public Object trade(String toServer, String functionName, String dataName,
            Object oridata, boolean needGZip, long timeout) throws CADTSException {
        MultiByteArray mba = null;

        try {
            // Packing failures become ERR_FORMATERR before anything is sent.
            mba = DataParser.packToMultiByteArray(oridata, needGZip);
        } catch (Exception ex) {
            CADTSException ex1 = new CADTSException();
            ex1.setErrCode("ERR_FORMATERR");
            ex1.setMessage("CADTS pack to MultiByteArray failed! Function=" +
                          functionName +
                          ", Data Name=" + dataName + ", Ex=" + ex.getMessage());
            throw ex1;
        }

        CADTSTradeIPData tid = new CADTSTradeIPData();
        tid.setToServ(toServer);
        tid.setData(mba);
        tid.setDataName(dataName);
        tid.setFromServ(getProxyName());
        tid.setFunctionName(functionName);
        tid.setNeedGZip(needGZip);
        // Keyed by tid's serial ID, which CADTSTradeWaitObj.trade also reads for its error
        // messages.
        CADTSTradeWaitObj wait = new CADTSTradeWaitObj();
        if (proxy != null && isProxyInited()) {
            synchronized (m_dataWaitForCallBackIDMap) {
                m_dataWaitForCallBackIDMap.put(tid.getDataSerialID(), wait);
            }

            proxy.addDataToSend(tid);
            CADTSTradeOPData op = null;

            try {
                // Blocks up to timeout ms, with no limit when it is zero or below; a timeout, an
                // interruption or a remote error surfaces as a CADTSException and skips the unpack
                // below.
                op = wait.trade(tid, timeout);
            } finally {
                synchronized (m_dataWaitForCallBackIDMap) {
                    if (m_dataWaitForCallBackIDMap.containsKey(tid.
                            getDataSerialID())) {
                        m_dataWaitForCallBackIDMap.remove(tid.
                                getDataSerialID());
                    }
                }
            }
            try {
                // Errors unpacking the reply become ERR_BACKDATA_REMOTEERR.
                return DataParser.unpackFromMultiByteArray(op.
                        getData(), op.
                        isNeedGZip());
            } catch (Exception ex) {
                CADTSException ex1 = new CADTSException();
                ex1.setErrCode("ERR_BACKDATA_REMOTEERR");
                ex1.setMessage("CADTS unpack from MultiByteArray failed! Function=" +
                               functionName + ", Data Name=" + dataName + ", Ex=" + ex.getMessage());
                throw ex1;
            }

        } else {
            // A non-null proxy that is not initialised is reported as destroyed.
            String reason = proxy == null ? "Proxy is null" : "Proxy is destroied";

            CADTSException ex1 = new CADTSException();
            ex1.setErrCode("ERR_NETERR");
            ex1.setMessage("CADTS proxy not inited!" + reason);
            throw ex1;

        }
    }

    //==============Process methods=====================
    protected void dealWithRecObj(Object obj) {
        // Requests addressed elsewhere are ignored; matching ones run on the pool, and if the pool
        // is full the caller gets ERR_REMOTEERR.
        if (obj instanceof CADTSTradeIPData) {
            CADTSTradeIPData ipData = (CADTSTradeIPData) obj;
            if (!ipData.getToServ().equals(getProxyName())) {
                return;
            }
            try {
                threadPool.addJob(new TradeInvokeRunnable(this, ipData));
            } catch (Exception e) {
                e.printStackTrace();
                _tradeErrBack(ipData, "ERR_REMOTEERR");
            }
        } else if (obj instanceof CADTSTradeOPData) {
            CADTSTradeOPData opData = (CADTSTradeOPData) obj;
            if (!opData.getToServ().equals(getProxyName())) {
                return;
            }
            // The waiter is removed as it is found, so a second reply with the same ID finds
            // nothing and is dropped.
            CADTSTradeWaitObj wobj = getTradeWaitObj(opData.
                    _getIpDataSerialID());
            if (wobj != null) {
                wobj.tradeReturn(opData);
            }

        }else if(obj instanceof CADTSPing){
            CADTSPing ping = (CADTSPing) obj;
            synchronized(m_WaitForPingBackIDMap){
                // Removing under the lock pairs with the finally block in checkCADTSSpeed, so each
                // ping waiter is woken at most once.
                CADTSPingWaitObj waitObj = m_WaitForPingBackIDMap.remove(ping.getID());
                // the waiter may already have timed out and removed itself
                if (waitObj != null) {
                    waitObj.pingReturn();
                }
            }
        }else if(obj instanceof CADTSErr){
            CADTSErr err = (CADTSErr) obj;
            // Errors are matched on the original request's sender, since they answer a trade this
            // proxy started.
            if (!err.getIPFromServ().equals(getProxyName())) {
                return;
            }            
            CADTSTradeWaitObj wobj = getTradeWaitObj(err._getIPDataSerialID());
            if (wobj != null) {
                wobj.tradeErr(err);
            }
        }
        
    }



    /**
     * Runs on a pool worker for one incoming request: unpack the data, call receiver.receiveCMD,
     * pack the result into the reply from createOPData and send it; a failure in any of these
     * steps sends ERR_REMOTEERR instead.
     */
    void _runTrade(CADTSTradeIPData ipData) {
        MultiByteArray mba = ipData.getData();
        Object obj = null;
        Object opObj = null;
        try {
            obj = DataParser.unpackFromMultiByteArray(mba, ipData.isNeedGZip());
        } catch (Exception e) {
            e.printStackTrace();
            _tradeErrBack(ipData, "ERR_REMOTEERR");
            return;
        }
        try {
            opObj = receiver.receiveCMD(ipData.getFromServ(), ipData.
                                        getFunctionName(),
                                        ipData.getDataName(), obj);
        } catch (Exception e) {
            e.printStackTrace();
            _tradeErrBack(ipData, "ERR_REMOTEERR");
            return;
        }

        CADTSTradeOPData op = ipData.createOPData();
        try {
            // The reply is compressed according to op's own flag.
            op.setData(DataParser.packToMultiByteArray(opObj, op.isNeedGZip()));
        } catch (Exception e1) {
            _tradeErrBack(ipData, "ERR_REMOTEERR");
            e1.printStackTrace();
            return;
        }
        // Without an initialised proxy the reply is not sent.
        if (proxy != null && isProxyInited()) {
            proxy.addDataToSend(op);
        }
    }
    
    /**
     * Sends a CADTSErr built from the request so the requesting side can match it to its pending
     * trade.
     */
    private void _tradeErrBack(CADTSTradeIPData ip, String errCode){
        CADTSErr err = ip.createErrData();
        err.setErrCode(errCode);
        proxy.addDataToSend(err);
    }

    /**
     * Looks up and removes in one locked step, so each reply or error reaches at most one waiter.
     */
    private CADTSTradeWaitObj getTradeWaitObj(String id) {
        CADTSTradeWaitObj obj;
        synchronized (m_dataWaitForCallBackIDMap) {
            obj = (CADTSTradeWaitObj) m_dataWaitForCallBackIDMap.remove(id);
        }
        return obj;
    }


    //==============Destroy methods=====================
    public void destroy() {
        super.destroy();

        // Each pending trade is woken with ERR_OTHER; the entries are removed later by each
        // waiter's finally block.
        synchronized (m_dataWaitForCallBackIDMap) {
            Iterator it = m_dataWaitForCallBackIDMap.values().iterator();
            while (it.hasNext()) {
                CADTSTradeWaitObj wait = (CADTSTradeWaitObj) it.next();
                wait.tradeErr("ERR_OTHER");
            }
        }
        if (threadPool != null) {
            threadPool.destroy();
            threadPool = null;
        }
    }

}
