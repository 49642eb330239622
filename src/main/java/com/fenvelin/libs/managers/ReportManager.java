/*
 * Appends timestamped text lines to a log file in a "reports" directory under the storage path,
 * and can open an email chooser. open() builds the path, falling back to "current.log" when no
 * name is set, creates missing directories and opens an append-mode stream. addEntry opens the
 * file itself when no stream is held, and close() flushes and drops the stream so a later entry
 * reopens it. sendReport does not read the file; it only starts a chooser for a send intent with a
 * fixed recipient, subject and body.
 */
package com.fenvelin.libs.managers;

import android.content.Intent;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class ReportManager
{
	private String filename = null;
	private FileOutputStream stream;

	public ReportManager()
	{
	}

	public ReportManager( String filename )
	{
		setFilename( filename );
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename( String filename )
	{
		this.filename = filename;
	}

	public void open()
	{
		try
		{
			if( this.filename == null )
				this.filename = "current.log";
			
			File dir = new File( StorageOptions.getCurrentStoragePath() + File.separator +S.getStorageDirName() + File.separator + "reports" );
			// The mkdirs result is not checked; if the directory is missing, the stream
			// constructor below throws, the trace is printed and the stream stays null.
			dir.mkdirs();
			File file = new File( dir.getAbsolutePath() + File.separator + this.filename );
			// Append mode keeps earlier entries when the same file is reopened after close().
			this.stream = new FileOutputStream( file, true );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void close()
	{
		try
		{
			if( this.stream != null )
			{
				this.stream.flush();
				this.stream.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Cleared even when flush or close threw, so the next addEntry reopens the file.
		this.stream = null;
	}
	@Override
	public void finalize()
	{
		close();		
	}

	public void open( String filename )
	{
		setFilename( filename );
		open();
	}

	public void addEntry( String text )
	{
		addEntry( new Date(), text );
	}

	public void addEntry( Date date, String text )
	{
		try
		{
			if( this.stream == null )
				open();
			// Each entry is one line such as "<GMT date>: text", and the bytes are encoded with
			// the platform default charset.
			String towrite = date.toGMTString() + ": " + text + "\n";
			this.stream.write( towrite.getBytes() );
		}
		catch (Exception e)
		{
			// A failed write is swallowed; the stream is flushed, closed and its reference
			// cleared, so the next entry reopens it.
			close();
		}
	}

	public void sendReport()
	{
		Intent emailIntent = new Intent( Intent.ACTION_SEND );
		emailIntent.setType( "plain/text" );
		emailIntent.putExtra( Intent.EXTRA_EMAIL, new String[]{"reports@mail.example"} );
		emailIntent.putExtra( Intent.EXTRA_SUBJECT, "report xxx" );
		emailIntent.putExtra( Intent.EXTRA_TEXT, "hello" );
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context rather than from an activity.
		FenvelinApplication.getApplication().startActivity( Intent.createChooser( emailIntent, "Send report mail" ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
	}
}
