/*
 * Checked exception with an optional reason, thrown throughout this media API.
 */
package com.zalnoren.mbs.services.media;

public class MediaException extends Exception
{

	public MediaException()
	{
		super();
	}

	public MediaException(String reason)
	{
		super(reason);
	}

}
