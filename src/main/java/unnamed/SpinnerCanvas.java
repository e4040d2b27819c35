/*
 * Busy screen that draws eight dots in a ring around the centre, shrinking by age from a leading
 * dot so the ring seems to turn, with an optional label below. showNotify starts the cycle. Each
 * run sleeps delay ms, advances frame and posts itself to the ScreenManager again, only while the
 * canvas is shown.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SpinnerCanvas extends Canvas implements Runnable
{
	private ScreenManager scheduler;
	private long delay;
	private int frame = 0;

	static private int[] dotX;
	static private int[] dotY;
	private int labelAreaHeight;

	private String label;
	public int dotColor = 0xfd8a03;
	public int foregroundColor = 0x090949;
	public int backgroundColor = 0x090949;

	static
	{
		// Pixel offsets of the eight dots from the screen centre.
		dotX = new int[]{ 11, 0, -11, -15, -11, 0, 11, 15 };
		dotY = new int[]{ 11, 15, 11, 0, -11, -15, -11, 0 };
	}

	public SpinnerCanvas( ScreenManager parentScheduler )
	{
		this.scheduler = parentScheduler;
		delay = 100L;
	}

	private void scheduleFrame()
	{
		repaint();
		scheduler.postRunnable( this );
	}

	public final void showNotify()
	{
		scheduleFrame();
	}

	public final void paint( Graphics g )
	{
		// clear the background
		g.setColor( backgroundColor );
		g.fillRect( 0, 0, getWidth(), getHeight() );

		// paint each dot according to its age
		for ( int i = 0; i < dotX.length; ++i )
		{
			// With frame 0, dot 7 gets age 4 and radius 12, dot 6 radius 9, dot 5 radius 6 and dot
			// 4 radius 3, while dots 0 to 3 get zero or negative sizes.
			int age = rotatedIndex( i ) + 4;
			int ageFactor = dotX.length - age;
			int radiusOfDot = 3 * ageFactor;

			g.setColor( dotColor );
			g.fillArc( getWidth()/2 + dotX[i] - radiusOfDot/2,
				getHeight()/2 + dotY[i] - radiusOfDot/2, radiusOfDot, radiusOfDot, 0, 360 );
		}

		if ( label != null )
		{
			g.setColor( dotColor );
			g.drawString( label, getWidth()/2, getHeight()/2 + ( getHeight() - labelAreaHeight ) / 4 + Font.getDefaultFont().getHeight(), Graphics.HCENTER | Graphics.BASELINE );
		}
	}

	private int rotatedIndex( int i )
	{
		if ( i >= frame )
		{
			return dotX.length - 1 - i + frame;
		}
		else
		{
			return frame - i - 1;
		}
	}

	public final void run()
	{
		try
			{ Thread.sleep( delay ); }
		catch( InterruptedException ie )
			{ }
	
		if ( isShown() )
		{
			// time for the next frame
			frame ++;
			// Wraps after the last dot, so frame stays in 0..7.
			if ( frame == dotX.length ) frame = 0;
			repaint();

			// schedule the next run for the next frame
			scheduler.postRunnable( this );
		}
	}

	public final void setLabel( String string )
	{
		label = string;
	}

}
