/* Stand-in for the maker's JSONArrayWriter: streams elements as a JSON array to a writer (not the real library). */
package com.nimbusds.common.json;


import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.function.Consumer;

import net.minidev.json.JSONValue;


/**
 * Writes the accepted elements as a JSON array: {@link #writeStart}, then
 * the elements, then {@link #writeEnd}. Each element is written as its
 * JSON value ({@code toJSONString()} for JSON-aware elements, such as
 * identifiers, which give a JSON string).
 *
 * @param <T> The element type.
 */
public class JSONArrayWriter<T> implements Consumer<T> {


	/**
	 * The writer.
	 */
	private final Writer writer;


	/**
	 * {@code true} if the next element is the first.
	 */
	private boolean first = true;


	/**
	 * Creates a new JSON array writer.
	 *
	 * @param writer The writer. Must not be {@code null}.
	 */
	public JSONArrayWriter(final Writer writer) {
		this.writer = writer;
	}


	/**
	 * Writes the start of the JSON array.
	 *
	 * @throws IOException On an I/O error.
	 */
	public void writeStart()
		throws IOException {

		writer.write('[');
	}


	/**
	 * Writes the specified element, preceded by a comma unless it is the
	 * first.
	 *
	 * @param element The element.
	 *
	 * @throws UncheckedIOException On an I/O error.
	 */
	@Override
	public void accept(final T element) {

		try {
			if (! first) {
				writer.write(',');
			}
			first = false;
			writer.write(JSONValue.toJSONString(element));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}


	/**
	 * Writes the end of the JSON array and flushes the writer.
	 *
	 * @throws IOException On an I/O error.
	 */
	public void writeEnd()
		throws IOException {

		writer.write(']');
		writer.flush();
	}
}
