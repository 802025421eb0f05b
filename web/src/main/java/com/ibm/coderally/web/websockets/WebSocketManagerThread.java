/*
 * Daemon thread that sleeps ten seconds and then runs the manager's cleanup, ignoring any failure
 * so the loop continues. An interrupt or `setContinueRunning(false)` ends the loop after one more
 * cleanup pass.
 */
package com.ibm.coderally.web.websockets;

class WebSocketManagerThread extends Thread
{
	boolean continueRunning = true;
	
	public WebSocketManagerThread()
	{
		super(WebSocketManagerThread.class.getName());
		// As a daemon, the thread does not keep the JVM alive.
		this.setDaemon(true);
	}
	
	@Override
	public void run() 
	{
		WebSocketManager parent = WebSocketManager.getInstance();
		while( this.continueRunning )
		{
			try {
				Thread.sleep(10000);
			} 
			catch (InterruptedException e)
			{
				this.continueRunning = false;
			}

			try
			{
				parent.clearOldEndpoints();
			}
			catch( Throwable t )
			{
				//Do nothing.
			}
		}
	}
	
	public void setContinueRunning(boolean continueRunning)
	{
		this.continueRunning = continueRunning;
	}
}
