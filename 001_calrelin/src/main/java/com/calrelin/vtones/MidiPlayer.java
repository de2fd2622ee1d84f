/*
 * Plays audio either from a byte array of the given MIME type or from a URL built from the
 * midlet's serverUrl and the id, looping five times at the midlet's shared volumeLevel. As the
 * PlayerListener it returns the midlet to its list on an error, on an unavailable device when
 * Utils says so, or when playback ends. stop releases the player, and cancelTimer, when a timer is
 * set, also shows the terminated notice.
 */
package com.calrelin.vtones;

import java.io.ByteArrayInputStream;
import java.util.Timer;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import com.calrelin.util.Utils;

public class MidiPlayer implements PlayerListener
{
	Midlet midlet;
	private byte[] data;
	private int id;
	String mimeType = "audio/midi";

	volatile Player player;
	VolumeControl volumeControl;
	Timer timer;
	int endCount = 0;

	MidiPlayer( Midlet midlet, byte[] data, int id, String mimeType )	
	{
		this.midlet = midlet;
		this.data = data;
		this.id = id;

		if ( mimeType != null )
			this.mimeType = mimeType;
	}

	void play() throws Exception
	{
		// Resets the loop-end count so each play counts END_OF_MEDIA events afresh.
		endCount = 0;

		ByteArrayInputStream bais = null;

		try
		{
			if ( data == null )
			{
				// With no data, the sound is fetched by URL: for id 12 the URL is serverUrl
				// followed by L/12.mid.
				StringBuffer sb = new StringBuffer( midlet.serverUrl );
				sb.append( "L/" );
				sb.append( id );
				sb.append( ".mid" );

				player = Manager.createPlayer( sb.toString() );
			}
			else
			{
				bais = new ByteArrayInputStream( data );
				player = Manager.createPlayer( bais, mimeType );
			}

			player.addPlayerListener( this );
			player.realize();
			// Five loops here match the five END_OF_MEDIA events counted in playerUpdate.
			player.setLoopCount( 5 );

			volumeControl = ( VolumeControl ) player.getControl( "VolumeControl" );
			// adjustVolume keeps midlet.volumeLevel within 0 to 100.
			volumeControl.setLevel( midlet.volumeLevel );

			player.start();
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally
		{
			// Runs whether playback starts or creation throws.
			Utils.closeStream( bais );
		}
	}

	public void adjustVolume( int delta )
	{
		// Before play or after stop, volumeControl is null and the change is ignored.
		if ( volumeControl != null )
		{
			// Clamped to 0 to 100: a level of 95 with delta 10 gives 105, stored as 100.
			int level = midlet.volumeLevel + delta;

			if ( level < 0 )
				level = 0;

			if ( level > 100 )
				level = 100;

			volumeControl.setLevel( level );
			midlet.volumeLevel = level;
		}
	}

	void stop()
	{
		if ( player == null )
			return;

		// Cleared first so adjustVolume becomes a no-op while the player is being released.
		volumeControl = null;

		// Exceptions from deallocate and close are swallowed so player is still set to null.
		try { player.deallocate(); }
		catch ( Exception e ) { }

		try { player.close(); }
		catch ( Exception e ) { }

		player = null;

		if ( timer != null ) cancelTimer();
	}

	public void playerUpdate( Player player, String event, Object eventData )
	{
		int state = player.getState();

		// STARTED, STOPPED and DEVICE_AVAILABLE events are ignored.
		if ( !(event.equals( PlayerListener.STARTED ) || event.equals( PlayerListener.STOPPED )) )
		{
			if ( event.equals( PlayerListener.DEVICE_UNAVAILABLE ) )
			{
				if ( Utils.stopOnDeviceUnavailable() )
				{
					midlet.returnToList();
				}
			}
			else if ( !event.equals( PlayerListener.DEVICE_AVAILABLE ) )
			{
				if ( event.equals( PlayerListener.ERROR ) )
				{
					midlet.returnToList();
				}
				else if ( event.equals( PlayerListener.END_OF_MEDIA ) )
				{
					// Where each loop end is reported, five events must arrive before returning;
					// otherwise the first one counts.
					if ( !Utils.reportsEachLoopEnd() || ++endCount >= 5 )
					{
						// The list is shown only once the player is no longer started.
						if ( state < Player.STARTED )
						{
							midlet.returnToList();
						}
					}
				}
			}
		}
	}

	void cancelTimer()
	{
		timer.cancel();
		timer = null;
		midlet.showTerminatedNotice();
	}
}
