/*
 * Holds every contact in one list and shows a filtered subset in an implicit LCDUI List, with row
 * icons picked by presence value and the note appended to the name. entries holds all JidUtil
 * items and displayed holds the shown ones. refreshItem keeps the two in step for one entry, and
 * setName, setNote, setPresence, sort and rebuild all go through it. Lookups strip the resource
 * part and ignore case. save and load keep jid and name pairs in the "roster" record store.
 */
package unnamed;

import alnomex.AlnoMexMobile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public final class RosterList extends List
{
	public static Command selectCommand = List.SELECT_COMMAND;
	/**
	 * Every contact, shown or hidden; refreshItem and the other index-based methods use positions
	 * in this vector.
	 */
	private Vector entries;
	/**
	 * Shown contacts: element j stands for List row j, because every append, insert or delete on
	 * the List is paired with the same change here.
	 */
	private Vector displayed;
	public Image [] icons;
	
	public RosterList( String title, Image [] icons )
	{
		super( "GoTalkMobile\u2122: " + title, List.IMPLICIT );

		new Hashtable();
		new Hashtable();
		this.icons = icons;
		entries = new Vector();
		displayed = new Vector();
	}

	/**
	 * Deletes rows from the front until the List is empty, then empties both vectors.
	 */
	public final void clear()
	{
		while ( size() > 0 )
			this.delete( 0 );

		entries.removeAllElements();
		displayed.removeAllElements();
	}

	/**
	 * Two separate bubble sorts by JidUtil.isAfter, each repeating passes until one makes no swap;
	 * refreshItem then rewrites every row.
	 */
	public final void sort()
	{
		boolean swap = true;

		while ( swap )
		{
			swap = false;

			for ( int i = 0; i < entries.size() - 1; i ++ )
			{
				JidUtil a = (JidUtil) entries.elementAt( i );
				JidUtil b = (JidUtil) entries.elementAt( i + 1 );

				if ( a.isAfter( b ) )
				{
					entries.setElementAt( b, i );
					entries.setElementAt( a, i + 1 );
					swap = true;
				}
			}
		}

		swap = true;

		while ( swap )
		{
			swap = false;

			for ( int i = 0; i < displayed.size() - 1; i ++ )
			{
				JidUtil a = (JidUtil) displayed.elementAt( i );
				JidUtil b = (JidUtil) displayed.elementAt( i + 1 );

				if ( a.isAfter( b ) )
				{
					displayed.setElementAt( b, i );
					displayed.setElementAt( a, i + 1 );
					swap = true;
				}
			}
		}

		for ( int i = 0; i < entries.size(); i ++ )
			refreshItem( i );
	}

	/**
	 * Both indexes are found before anything is removed; a jid absent from displayed still loses
	 * its entry.
	 */
	public final void remove( String jid )
	{
		int i = findEntryIndex( jid );
		int j = findDisplayedIndex( jid );

		if ( j != -1 )
		{
			this.delete( j );
			displayed.removeElementAt( j );
		}

		if ( i != -1 )
			entries.removeElementAt( i );
	}

	public final String getDisplayText( String jid )
	{
		int i = findEntryIndex( jid );
		if ( i != -1 )
		{
			JidUtil a = ( (JidUtil) entries.elementAt( i ) );
			return a.name;
		}

		return null;
	}

	private int findEntryIndex( String jid )
	{
		// Lookups ignore case and run the argument through stripResource, so a jid carrying a
		// resource part still finds its bare entry.
		jid = RosterItem.stripResource( jid ).toLowerCase();

		for ( int i = 0; i < entries.size(); i ++ )
		{
			JidUtil a = (JidUtil) entries.elementAt( i );
			if ( a.jid.toLowerCase().equals( jid ) )
				return i;
		}

		return -1;
	}

	private int findDisplayedIndex( String jid )
	{
		jid = RosterItem.stripResource( jid ).toLowerCase();

		for ( int i = 0; i < displayed.size(); i ++ )
		{
			JidUtil a = (JidUtil) displayed.elementAt( i );
			if ( a.jid.toLowerCase().equals( jid ) )
				return i;
		}

		return -1;
	}

	/**
	 * Rows appear at once, with icons[0], only when offline contacts are shown; otherwise
	 * refreshItem adds the row later. No duplicate check is made, so lookups find only the first
	 * of two equal jids.
	 */
	public final void addEntry( String name, String jid )
	{
		JidUtil a = new JidUtil( name, RosterItem.stripResource( jid ) );
	
		if ( AlnoMexMobile.instance.settings.showOffline )
		{
			displayed.addElement( a );
			append( a.name, icons[ 0 ] );
		}

		entries.addElement( a );
	}

	public final void setName( String name, String jid )
	{
		int i = findEntryIndex( jid );
		JidUtil a = ( (JidUtil) entries.elementAt( i ) );
		a.name = new String( name );

		this.refreshItem( i );
	} 

	public final void setNote( String jid, String note )
	{
		int i = findEntryIndex( jid );
		if ( i != -1 )
		{
			JidUtil a = ( (JidUtil) entries.elementAt( i ) );
			a.note = new String( note );
			this.refreshItem( i );
		}
	}	
	
	/**
	 * A contact is shown when offline contacts are shown or its presence is non-zero; otherwise
	 * its row is removed. Any exception, such as a presence past the end of icons, is swallowed.
	 */
	private void refreshItem( int i )
	{
		try
		{
			JidUtil a = (JidUtil) entries.elementAt( i );
			int j = findDisplayedIndex( a.jid );

			if ( AlnoMexMobile.instance.settings.showOffline || a.presence != 0 )
			{
				String status;
				if ( a.note == null )
					status = "";
				else
					status = " - " + a.note;

				if ( j == -1 )
				{
					if ( AlnoMexMobile.instance.settings.showOffline )
					{
						displayed.addElement( a );
						this.append( a.name + status, icons[ a.presence ] );
					}
					else
					{
						// Hidden-offline mode uses the entry index as the insert position,
						// appending when it lies past the end: i = 5 with 3 rows shown appends at
						// row 3.
						if ( i > displayed.size() - 1 )
						{
							displayed.addElement( a );
							this.append( a.name + status, icons[ a.presence ] );
						}
						else
						{
							displayed.insertElementAt( a, i );
							this.insert( i, a.name + status, icons[ a.presence ] );
						}
					}
				}
				else
				{
					if ( AlnoMexMobile.instance.settings.showOffline )
						this.set( i, a.name + status, icons[ a.presence ] );
					else
						this.set( j, a.name + status, icons[ a.presence ] );
				}
			}
			else
			{
				// Drops the row and its displayed element together so they stay aligned.
				if ( j != -1 )
				{
					this.delete( j );
					displayed.removeElementAt( j );
				}
			}
		}
		catch ( Throwable tro )
		{
			// ignored
		}
	}
	
	/**
	 * Needs a selected row: with none, getSelectedIndex gives -1 and elementAt throws.
	 */
	public final String getSelectedJid()
	{
		JidUtil a = (JidUtil) displayed.elementAt( this.getSelectedIndex() );
		return a.jid;
	}
	
	/**
	 * Returns true when the jid is unknown or the change is made. It returns false when a locked
	 * entry is asked for presence 0 with a resource part, or on any exception.
	 */
	public final boolean setPresence( String jid, int presence )
	{
		try
		{
			int i = findEntryIndex( jid );
			if ( i != -1 )
			{
				Object o = entries.elementAt( i );
				if ( o != null )
				{
					JidUtil a = (JidUtil) o;

					if ( presence != a.presence )
					{
						// Text after '/' becomes the name when going to presence 0 and the note
						// otherwise.
						int j = jid.indexOf( '/' );
						// Needs at least one character after '/', so "a@b/" takes the plain path
						// and just sets the presence.
						if ( j != -1 && jid.length() > j + 1 )
						{
							jid = jid.substring( j + 1 );
							if ( presence == 0 )
								a.setName( jid );
							else
								a.setNote( jid );
							
							// With a resource part, locked 0 forces presence 0 whatever was asked.
							// Example: "a@b/home" with presence 2 sets the note to "home" and the
							// presence to 0.
							if ( a.locked == 0 )
								a.presence = 0;
							else
							{
								if ( presence == 0 )
									return false;
								else
									a.presence = presence;
							}
						}
						else
							a.presence = presence;
					}
					
					this.refreshItem( i );
				}
			}
			
			return true;
		}
		catch ( Throwable tr )
		{
			// ignored
		}
		
		return false;
	}
	
	/**
	 * Gives -1 for an unknown jid or on any exception.
	 */
	public final int getPresence( String name )
	{
		try
		{
			int index = findEntryIndex( name );
			if ( index != -1 )
			{
				Object o = entries.elementAt( index );
				if ( o != null )
				{
					JidUtil friend = (JidUtil) o;
					return friend.presence;
				}
			}
		}
		catch ( Throwable tr )
		{
			// ignored
		}
		
		return -1;
	}
	
	/**
	 * The note, when set, wins over the label looked up by presence.
	 */
	public final String getPresenceText( String name )
	{
		try
		{
			int index = findEntryIndex( name );
			if ( index != -1 )
			{
				Object o = entries.elementAt( index );
				if ( o != null )
				{
					JidUtil friend = (JidUtil) o;
					if ( friend.note == null )
						return JidUtil.presenceLabels[ friend.presence ];
					else
						return friend.note;
				}
			}
		}
		catch ( Throwable tr )
		{
			// ignored
		}
		
		return null;
	}
	
	/**
	 * Writes one record per entry, record i+1 for entry i; the old store is deleted first, so no
	 * record of a removed contact is left for load.
	 */
	public final void save()
	{
		RecordStore rs = null;
		try
		{
			deleteStore();
			rs = RecordStore.openRecordStore( "roster", true );
			for ( int i = 0; i < entries.size(); i ++ )
			{
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream( buf );
				
				JidUtil a = (JidUtil) entries.elementAt( i );
				dos.writeUTF( a.jid );
				// "@" marks a null name, since writeUTF cannot take null; load maps it back.
				dos.writeUTF( a.name != null ? a.name : "@" );
				 
				dos.close();
				
				byte bytes[] = buf.toByteArray();
				// The store was just recreated empty, so each entry takes the add branch; records
				// get IDs 1, 2, … in order, as load expects.
				if ( rs.getNumRecords() >= i + 1 )
					rs.setRecord( i + 1, bytes, 0, bytes.length );
				else
					rs.addRecord( bytes, 0, bytes.length );
			}
		}
		catch ( Throwable tro )
		{
			// save failed!
		}
		finally
		{
			try
			{
				// If opening failed, rs is null, and the NullPointerException is caught below.
				rs.closeRecordStore();
			}
			catch ( Exception e )
			{
				// store was not opened
			}
		}
	}
	
	/**
	 * Opening with create true means a first run loads nothing and returns true. Records are added
	 * through addEntry without clearing, so loading twice duplicates contacts. It returns false if
	 * any record fails to read.
	 */
	public final boolean load()
	{
		RecordStore rs = null;
		boolean success = false;
		
		try
		{
			rs = RecordStore.openRecordStore( "roster", true );
			for ( int i = 0; i < rs.getNumRecords(); i ++ )
			{
				byte [] bytes = rs.getRecord( i + 1 );
				DataInputStream dis = new DataInputStream( new ByteArrayInputStream( bytes ) );
				
				String jid = dis.readUTF();
				String name = dis.readUTF();
				
				if ( name.equals( "@" ) ) name = null;
				addEntry( name, jid );

				dis.close();
			}
			success = true;
		}
		catch ( Throwable tro )
		{
			// load failed!
		}
		finally
		{
			try
			{
				if ( rs != null ) rs.closeRecordStore();
			}
			catch ( Throwable tro )
			{
				// ignored
			}				
		}
		
		return success;
	}
	
	/**
	 * Any exception, such as a missing store, is swallowed.
	 */
	public static void deleteStore()
	{
		try
			{ RecordStore.deleteRecordStore( "roster" ); }
		catch ( Throwable tro)
		{
			// roster doesn't exist yet
		}
	}
	
	public final void setRosterTitle( String title )
	{
		setTitle( "GoTalkMobile\u2122: " + title );
	}
	
	/**
	 * Since displayed starts empty, refreshItem appends rows, so shown rows follow the order of
	 * entries.
	 */
	public final void rebuild()
	{
		displayed.removeAllElements();
		
		while ( size() > 0 )
			delete( size() - 1 );

		for ( int i = 0; i < entries.size(); i ++ )
		{
			JidUtil a = (JidUtil) entries.elementAt( i );
			if ( a.presence != 0 || AlnoMexMobile.instance.settings.showOffline )
				refreshItem( i );
		}
	}
}
