/*
 * Keeps weak references to websocket endpoints in a list guarded by `lock`, and the daemon thread
 * started in the constructor calls `clearOldEndpoints` on a timer. Each cleanup pass drops cleared
 * references and closes endpoints idle for over a minute. It then calls `periodicPoll` on the live
 * endpoints about once a minute. Closing and polling work on copies taken under the lock, so
 * endpoint callbacks run without holding it.
 */
package com.ibm.coderally.web.websockets;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WebSocketManager
{
	private static WebSocketManager instance = new WebSocketManager();
	
	/**
	 * One minute, which is 60,000,000,000 nanoseconds.
	 */
	final private long WEBSOCKET_EXPIRE_TIME_IN_NANOS = TimeUnit.NANOSECONDS.convert(1, TimeUnit.MINUTES);

	public static WebSocketManager getInstance() { return instance; }
	
	WebSocketManagerThread thread;
	
	private WebSocketManager()
	{
		this.thread = new WebSocketManagerThread();
		this.thread.start();
	}
	
	Object lock = new Object();
	/**
	 * Weak references let endpoints that are no longer held elsewhere be garbage collected; the
	 * cleared entries are pruned during removal and cleanup.
	 */
	List<WeakReference<IWebSocketEndpoint>> endpointInstances = new ArrayList<WeakReference<IWebSocketEndpoint>>();
	
	public void addWebSocketEndpoint(IWebSocketEndpoint endpoint)
	{
		synchronized( this.lock )
		{
			this.endpointInstances.add(new WeakReference<IWebSocketEndpoint>(endpoint));
		}
	}
	
	/**
	 * Compares with `equals` and removes every matching entry, pruning cleared references on the
	 * way.
	 */
	public void removeWebSocketEndpoint(IWebSocketEndpoint endpoint)
	{
		synchronized( this.lock )
		{
			Iterator<WeakReference<IWebSocketEndpoint>> it = this.endpointInstances.iterator();
			while( it.hasNext() )
			{
				WeakReference<IWebSocketEndpoint> e = it.next();
				IWebSocketEndpoint ee = e.get();
				if( ee == null ) {
					it.remove();
					continue;
				}
				else if( ee.equals(endpoint) )
					it.remove();
			}
		}
	}
	
	/**
	 * -1 means no poll deadline is set yet.
	 */
	long nextPeriodicPollInNanos = -1;
	
	protected void clearOldEndpoints()
	{
		List<IWebSocketEndpoint> endpointsToClose = new ArrayList<IWebSocketEndpoint>();
		synchronized( this.lock )
		{
			long currTime = System.nanoTime();
			Iterator<WeakReference<IWebSocketEndpoint>> it = this.endpointInstances.iterator();
			while( it.hasNext() )
			{
				WeakReference<IWebSocketEndpoint> wr = it.next();
				IWebSocketEndpoint e = wr.get();
				if( e == null )
					it.remove();
				else 
				{
					long lastActivityTimeInNanos = e.getLastActivityTimeInNanos(); 
					// A last activity time of zero or less never expires; for example, with
					// current time 100 s and last activity 30 s, the 70 s gap exceeds one minute,
					// so the endpoint is closed.
					if( lastActivityTimeInNanos > 0 &&
						(currTime - lastActivityTimeInNanos > WEBSOCKET_EXPIRE_TIME_IN_NANOS) )
					{
						endpointsToClose.add(e);
						it.remove();
					}
				}

			}
		}
		
		//Close all endpoints outside of the lock
		for( IWebSocketEndpoint e : endpointsToClose )
		{
			// Failures are swallowed so one bad close does not stop the rest.
			try
			{
				e.closeEndpoint();
			}
			catch( Throwable t ) {}
		}
		
		
		pollEndpointsIfNeeded();
	}
	
	private void pollEndpointsIfNeeded()
	{
		// The first call only sets the deadline; later calls poll once it has passed.
		if( (this.nextPeriodicPollInNanos != -1) && System.nanoTime() > this.nextPeriodicPollInNanos)
		{
			//Need to poll the endpoints now.
			List<IWebSocketEndpoint> endpointsToPoll = new ArrayList<IWebSocketEndpoint>();
			synchronized( this.lock )
			{
				for( WeakReference<IWebSocketEndpoint> e : this.endpointInstances )
				{
					IWebSocketEndpoint end = e.get();
					if( end != null )
						endpointsToPoll.add(end);
				}
			}
			
			for( IWebSocketEndpoint e : endpointsToPoll )
				e.periodicPoll();
			// Resetting to -1 makes the next deadline count from after this poll finishes.
			nextPeriodicPollInNanos = -1;
		}
		
		if( this.nextPeriodicPollInNanos == -1 )
			this.nextPeriodicPollInNanos = System.nanoTime() + TimeUnit.NANOSECONDS.convert(1, TimeUnit.MINUTES);
	}
}
