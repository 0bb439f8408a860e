/*
 * Declares two operations for a parser: a test-message run and processing one raw message into a
 * string result.
 */
package com.lorriren.dosis.rxtranslator.parser;

public interface Parser
{
	public void processTestMessage();
	
	public String processMessage(String msg, boolean ack);
}
