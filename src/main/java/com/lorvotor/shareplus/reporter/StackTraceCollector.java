package com.lorvotor.shareplus.reporter;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Converts an {@link Exception} and its nested causes to the STACK_TRACE
 * part of the report.
 */
public final class StackTraceCollector
{
	private Throwable throwable;

	/**
	 * Sets the throwable of the stack trace
	 * @param throwable throwable to report about
	 */
    public void setThrowable(Throwable throwable)
    {
    	this.throwable = throwable;
    }

    /**
     * Formats message with StackTrace
     * @return message with StackTrace
     */
    public String formatStackTrace()
    {
    	// The replacement is stored in the field, so later calls reuse it and the trace shows this
    	// call site.
    	if ( throwable == null) throwable = new Throwable();
    	StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        // Each cause is printed again on its own after its parent's trace, which already lists it
        // under "Caused by".
        for (Throwable next = this.throwable; next != null;
                next = next.getCause())
        {
                next.printStackTrace(printWriter);
        }
        // The text is read before closing the writer.
        String stackTrace = stringWriter.toString();
        printWriter.close();

        return "STACK_TRACE=" + stackTrace  + "\n";
    }
}
