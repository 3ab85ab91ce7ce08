/*
 * Reads a character stream into a list of strings, one per line of text.
 */
package com.ralmeto.holy.quran.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class IOUtils {

	/**
	 * Reads every line of the reader and closes it.
	 */
	public static List<String> readLines(Reader input) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(input);
		try {
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
		} finally {
			// Closing the BufferedReader also closes the given reader, even when a read throws.
			reader.close();
		}
		return lines;
	}
}
