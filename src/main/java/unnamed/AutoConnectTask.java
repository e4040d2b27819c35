/*
 * Timer check that does nothing while a session exists, and otherwise reconnects when bit 2 of the
 * app's flags is clear and a login and password are set.
 */
package unnamed;

import alnomex.AlnoMexMobile;

import java.util.TimerTask;

public final class AutoConnectTask extends TimerTask
{
	public final void run()
	{
		if ( ( AlnoMexMobile.instance.flags & 2 ) == 0 &&
			AlnoMexMobile.instance.settings.login != null &&
			AlnoMexMobile.instance.settings.login.length() > 0 &&
			AlnoMexMobile.instance.settings.password != null &&
			AlnoMexMobile.instance.settings.password.length() > 0 )
		{
			// a session exists, keep the task scheduled
			if ( AlnoMexMobile.instance.session != null )
				return;

			// no session, so reconnect
			AlnoMexMobile.instance.commandAction( AlnoMexMobile.instance.disconnectCommand, null );
			AlnoMexMobile.instance.commandAction( AlnoMexMobile.instance.connectCommand, null );
		}	
			
		// Reached after a reconnect or when a check fails, so each task issues at most one
		// reconnect.
		this.cancel();
	}
}
