package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

// Accepts and queues commands from the MIDlet and dispatches them
// to the target CommandListener on a worker thread.

public final class CommandDispatcher implements CommandListener, Runnable
{
	// framework vars
	private Vector queue;

	/**
	 * Both locks are static, so all dispatchers share one wait lock and one worker thread.
	 */
	private static final Object waitLock = new Object();
	private CommandListener handler;
	public long lastActive;
	private static Thread worker = null;
	private static final Object queueLock = new Object();

	// creates an instance of the CommandDispatcher
	public CommandDispatcher( CommandListener handler )
	{
		if ( handler == null )
			throw new IllegalArgumentException( "Handler cannot be null." );
		
		this.handler = handler;
		queue = new Vector();
	}

	// run() method for the command dispatcher
	public final void run()
	{
		CommandEvent event = null;
		lastActive = System.currentTimeMillis();
		
		while ( true )
		{
			synchronized ( queueLock )
			{
				if ( queue.size() > 0 )
				{
					event = (CommandEvent) queue.elementAt( 0 );
					queue.removeElementAt( 0 );
				}
			}

			// exceptions thrown by the handler are eaten by the dispatcher
			if ( event != null )
			{
				try
				{
					handler.commandAction( event.command, event.displayable );
				}
				catch ( Exception e )
				{
					// ignored
				}
			}
			
			event = null;
			lastActive = System.currentTimeMillis();

			// nothing left to do, so wait for new commands
			if ( queue.size() == 0 )
			{
				try
				{
					synchronized ( waitLock )
					{
						// The 4 second timeout lets the worker recheck its priority even when no
						// notify arrives.
						waitLock.wait( 4000 );
					}
				}
				catch ( InterruptedException ie )
				{
					// ignored
				}
			}
			
			// we were told to shut down this thread
			if ( Thread.currentThread().getPriority() != Thread.NORM_PRIORITY )
				break;
		}
	}

	// commandAction() method for commandListeners, it just queues and notifies the thread
	// and if we have an unused thread to manage the handler calls, just use it. 
	public final void commandAction( Command command, Displayable displayable )
	{
		queue.addElement( new CommandEvent( command, displayable ) );
		
		synchronized ( waitLock )
		{			
			waitLock.notifyAll();
			
			// if it's been 8 seconds since we last did something, lower the
			// running thread's priority so it exits, and start a new one
			if ( System.currentTimeMillis() - lastActive > 8000 )
			{
				if ( worker != null && worker.isAlive() )
					worker.setPriority( Thread.MIN_PRIORITY );

				worker = null;
			}
			
			if ( worker == null )
			{
				worker = new Thread( this );
				worker.setPriority( Thread.NORM_PRIORITY );
				worker.start();
			}	
		}
	}
}
