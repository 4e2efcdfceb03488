/*
 * Checked exception built from a message, a cause, both or neither, each passed straight to the
 * matching Exception constructor.
 */
package com.norleno.catalistdigital.mobile.core.exceptions;

public class CatalistException extends Exception
{
	private static final long serialVersionUID = 1L;

    public CatalistException()
    {
        super();
    }

    public CatalistException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    public CatalistException(String detailMessage)
    {
        super(detailMessage);
    }

    public CatalistException(Throwable throwable)
    {
        super(throwable);
    }
}
