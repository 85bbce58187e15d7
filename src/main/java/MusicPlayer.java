/*
 * Holds at most one MIDI Player. loadTrack builds it from the resource "/<n>.mid", play realizes
 * it and starts it looping, stop halts it, and close releases it and sets player to null. play,
 * stop and close return at once when there is no player, and media errors are only printed.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer
{
	public Player player = null;


	final void loadTrack( int trackIndex )
	{
		if( player != null )
			close();

		try
		{
			// Example: track 1 reads "/1.mid". On failure player stays null, because any earlier
			// player was closed above.
			player = Manager.createPlayer( this.getClass().getResourceAsStream( "/" + trackIndex + ".mid" ), "audio/midi" );
		}
		catch( MediaException me )
		{
			System.out.println("2:"+me.toString());
			return;
		}
		catch (IOException ioe)
		{
			System.out.println("3:"+ioe);
		}
	}


	public final void play(int times)
	{
		if( player == null )
			return;

		try
		{
			player.realize();
			player.setLoopCount(-1);                                     // loop endlessly
			player.start();
		}
		catch( MediaException me )
		{
			System.out.println("4:"+me);
		}
	}


	public final void close()
	{
		if( player == null )
			return;

		try
		{
			player.stop();
			player.deallocate();                                         // cleaning up resources
			player.close();
			player = null;                                               // release memory/resources for GC
		}
		catch( MediaException me )
		{
			System.out.println("4:"+me);
		}
	}


	public final void stop()
	{
		if( player == null )
			return;

		try
		{
			// The player stays realized after stop, so play can restart it without loading the
			// track again.
			player.stop();
		}
		catch( MediaException me )
		{
			System.out.println("4:"+me);
		}
	}
}
