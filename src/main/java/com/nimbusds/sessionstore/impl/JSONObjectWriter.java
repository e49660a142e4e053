package com.nimbusds.sessionstore.impl;

import com.nimbusds.common.id.SID;
import com.nimbusds.sessionstore.SubjectSession;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.function.BiConsumer;

/**
 * Streams session entries as a JSON object with the session IDs as member
 * names and the sessions as values.
 */
public class JSONObjectWriter implements BiConsumer<SID, SubjectSession> {
	
	
	/**
	 * The underlying writer.
	 */
	private final Writer writer;
	
	
	/**
	 * {@code true} until the first entry is written.
	 */
	private boolean first = true;
	
	
	/**
	 * Creates a new JSON object writer.
	 *
	 * @param writer The underlying writer. Must not be {@code null}.
	 */
	public JSONObjectWriter(final Writer writer) {
		this.writer = writer;
	}
	
	
	/**
	 * Writes the start of the JSON object.
	 *
	 * @throws IOException On a write exception.
	 */
	public void writeStart()
		throws IOException {
		
		writer.write('{');
	}
	
	
	/**
	 * Writes no braces: call writeStart once, then accept for each entry, then writeEnd.
	 */
	@Override
	public void accept(final SID sid, final SubjectSession session) {
		
		try {
			// A comma goes before every entry but the first, so no trailing comma is ever written.
			if (! first) {
				writer.write(',');
			}
			// Cleared before writing, so a failed write still counts as the first entry.
			first = false;
			writer.write(sid.toJSONString());
			writer.write(':');
			writer.write(session.toJSONString());
		} catch (IOException e) {
			// BiConsumer can't throw checked exceptions, so the IOException goes out unchecked
			// with its cause.
			throw new UncheckedIOException(e);
		}
	}
	
	
	/**
	 * Writes the end of the JSON object and flushes the writer.
	 *
	 * @throws IOException On a write exception.
	 */
	public void writeEnd()
		throws IOException {
		
		writer.write('}');
		// Flushed so a buffering writer hands out the closing brace too.
		writer.flush();
	}
}
