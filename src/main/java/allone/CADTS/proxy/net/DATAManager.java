/*
 * Sends and receives broadcast data over a proxy link. sendBroadcast packs an object into
 * BroadcastData addressed to a list of services and queues it on the proxy, throwing ERR_NETERR if
 * packing or queueing fails. dealWithRecObj pushes received broadcasts onto bufferList, and
 * _runInvokeRec drains them in arrival order, unpacking each and passing it to the IDataReceiver.
 * init starts a separate thread through _RecInvokeRunnable, and destroy interrupts it after the
 * parent's destroy.
 */
package allone.CADTS.proxy.net;

import allone.CADTS.comm.BroadcastData;
import allone.CADTS.proxy.IDataReceiver;
import allone.CADTS.proxy.exception.CADTSException;
import allone.util.io.MultiByteArray;

import java.util.LinkedList;

/**
 *
 * Data Manager Proxy.
 */
public class DATAManager
        extends ProxyManager {
    private IDataReceiver receiver;
    /**
     * Queue between the network side and the delivery loop: new items go on the head and the loop
     * takes from the tail, giving first-in, first-out order.
     */
    private LinkedList bufferList = new LinkedList();//basic sync 4 control thread
    private Thread recInvokeThread = null;

    /**
     *
     * @param servName String
     * @param proxyName String
     */
    public DATAManager(String servName, String proxyName) {
        super(servName, proxyName);
        proxyType = "DATA";
    }

    /**
     *
     * @param ip String Target Begin Ip
     * @param port int
     * @param receiver IDataReceiver
     */
    public void init(String ip, int port, IDataReceiver receiver) {
        this.receiver = receiver;

        super.init(ip, port);
        recInvokeThread = new Thread(new _RecInvokeRunnable(this),
                                     "RecInvokeRunnable_4_DataManager");
        recInvokeThread.start();
    }


    /**
     *
     * @param toServers String[]
     * @param functionName String
     * @param dataName String
     * @param oridata Object
     * @param needGZip boolean
     * @throws CADTSException
     */
    public void sendBroadcast(String[] toServers, String functionName,
                              String dataName, Object oridata, boolean needGZip) throws
            CADTSException {

        BroadcastData data = new BroadcastData();
        data.setToServices(toServers);
        data.setFromService(getProxyName());
        data.setFunctionName(functionName);
        data.setDataName(dataName);
        data.setNeedGzip(needGZip);
        MultiByteArray mba;
        try {
            mba = DataParser.packToMultiByteArray(oridata, needGZip);
        } catch (Exception ex) {
            CADTSException ce = new CADTSException();
            // Packing failures are reported as ERR_NETERR here, unlike CMDManager's ERR_FORMATERR.
            ce.setErrCode("ERR_NETERR");
            ce.setMessage("Create broadcast failed!The pack data failed| " + ex.getMessage());
            throw ce;
        }
        data.setData(mba);

        // Short-circuits so addDataToSend is only called on an initialised proxy; a false return
        // from it also counts as failure.
        boolean flag = (proxy != null && isProxyInited()) &&
                       proxy.addDataToSend(data);
        if (!flag) {
            String reason = proxy == null ? "Proxy is null" : "Proxy is destroied";
            CADTSException ce = new CADTSException();
            ce.setErrCode("ERR_NETERR");
            ce.setMessage("Send broadcast failed!The proxy not connected to server!" +
                    reason);
            throw ce;

        }

    }

    //=========================================================
    protected void dealWithRecObj(Object obj) {
        if (obj instanceof BroadcastData) {
            recBroadcast((BroadcastData) obj);
        }
    }

    protected void recBroadcast(BroadcastData data) {
        synchronized (bufferList) {
            bufferList.addFirst(data);
        }
    }


    /**
     * Polls bufferList until isDestroy is set, sleeping 100 ms when it is empty; each broadcast is
     * unpacked and delivered outside the lock so a slow receiver does not block recBroadcast.
     */
    void _runInvokeRec() {
        while (!isDestroy) {
            Object obj = null;
            synchronized (bufferList) {
                if (!bufferList.isEmpty()) {
                    obj = bufferList.removeLast();
                }
            }
            if (obj != null) {
                try {
                    BroadcastData bcd = (BroadcastData) obj;
                    Object data = DataParser.unpackFromMultiByteArray(bcd.
                            getData(), bcd.isNeedGzip());
                    receiver.receiveData(bcd.getFromService(),
                                         bcd.getFunctionName(),
                                         bcd.getDataName(), data);
                } catch (Exception e) {
                    // A bad item or a receiver that throws is logged and skipped, and the loop
                    // goes on.
                    e.printStackTrace();
                }
            } else {
                try {
                    // An interrupt here is swallowed, so the loop only stops when it sees
                    // isDestroy on the next pass.
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        }


    }
    
    
    //==============Destroy methods=====================
    public void destroy() {
        super.destroy();
        try{
            if (recInvokeThread != null) {
                // Cuts short the loop's 100 ms sleep.
                recInvokeThread.interrupt();
                recInvokeThread = null;
            }
        }catch(Exception ex){}
    }
}
