/*
 * Runs the proxy as a manual check. It initializes the proxy and waits one second, then starts
 * ping checks every 2000 ms that average 3 results with a 10000 ms timeout. It then prints the
 * averaged result each second, 550 times, and finally prints the active thread count.
 */
package test.allone.CADTS.proxy;

import allone.CADTS.proxy.SimpleCADTSProxy;
import allone.CADTS.proxy.ping.PingResult;

/**
 * <p>Title: Test</p>
 * 
 */
public class Test extends SimpleCADTSProxy{

	public static void main(String[] args){
		
		Test t=new Test();
		// Host (the setting cadts.host), two ports and two names are passed on to SimpleCADTSProxy.init.
		t.init(System.getProperty("cadts.host", "192.168.0.17"), 20201, 20202, "CADTS", "test");
		
		try{
			Thread.sleep(1000);
		}catch(Exception e){}
		
		t.getPingCaptain().initCmd(2000, 3, 10000);
		
		for(int i=0;i<550;i++){
			// Early prints can show "false 5000" (half the timeout) until the first check
			// completes.
			t.pringPing(t.getPingCaptain().getPingResult());
			try{
				Thread.sleep(1000);
			}catch(Exception e){}			
		}
		
		System.out.println(Thread.currentThread().getThreadGroup().activeCount());
		
	}
	
	private void pringPing(PingResult pr){
		System.out.println(pr.isTimeout()+"   "+pr.getPing());
	}

	@Override
	public Object receiveCMD(String fromServ, String funcName, String dataName, Object data)
			throws Exception {
		// Incoming commands and data are ignored; only the ping output matters here.
		return null;
	}

	@Override
	public void receiveData(String fromServ, String funcName, String dataName, Object data) {
		
	}
}
