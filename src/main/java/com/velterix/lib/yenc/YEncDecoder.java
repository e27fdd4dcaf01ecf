package com.velterix.lib.yenc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Decodes one yEnc block (=ybegin [=ypart] data =yend), with the parts of the same file that follow it,
 * from a shared stream. The stream is read byte-wise and never past the last =yend line.
 */
public class YEncDecoder {

	private InputStream in;
	private OutputStream out;
	private Map<String, String> head;

	public void setInputStream(InputStream in) {
		this.in = in;
	}

	public void setOutputStream(OutputStream out) {
		this.out = out;
	}

	// true for a "=ybegin ... name=..." line; its parameters are kept for decode()
	public boolean processHeader(String line) {
		if (!line.startsWith("=ybegin "))
			return false;
		head = parse(line);
		return head.get("name") != null;
	}

	public String getFileName() {
		return head == null ? null : head.get("name");
	}

	// Decodes the data after the =ybegin line up to and including the =yend line, then closes the output.
	// Further parts of the file that follow in the stream (as Activity_MultiDeCode joins them) go to the same output.
	public void decode() throws YEncException {
		CRC32 crc = new CRC32();
		long count = 0, done = 0;
		Map<String, String> part = null;
		try {
			boolean lineStart = true;
			for (;;) {
				int b = next();
				if (b == '\n') {
					lineStart = true;
					continue;
				}
				if (b == '\r')
					continue;
				if (b == '=') {
					b = next();
					if (lineStart && b == 'y') {
						String line = "=y" + readLine();
						if (line.startsWith("=yend")) {
							check(part, parse(line), count, crc);
							done += count;
							if (part == null || done >= num(head, "size", "ybegin") || !nextPart())
								break;
							count = 0;
							crc.reset();
						} else if (line.startsWith("=ybegin "))
							head = parse(line);
						else if (line.startsWith("=ypart ")) {
							part = parse(line);
							if (done > 0 && num(part, "begin", "ypart") != done + 1)
								throw new MissingPartsException("yEnc: part from byte " + part.get("begin") + " follows byte " + done);
						}
						continue;
					}
					b -= 64;
				}
				lineStart = false;
				b = (b - 42) & 0xFF;
				out.write(b);
				crc.update(b);
				count++;
			}
			out.flush();
		} catch (IOException e) {
			throw new YEncException(e.getMessage());
		} finally {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}

	private void check(Map<String, String> part, Map<String, String> end, long count, CRC32 crc) throws YEncException {
		long size = part != null ? num(part, "end", "ypart") - num(part, "begin", "ypart") + 1 : num(head, "size", "ybegin");
		if (count != size || (end.get("size") != null && num(end, "size", "yend") != count))
			throw new SizeException("yEnc: " + count + " bytes decoded, " + size + " expected");
		String c = end.get("pcrc32");
		if (c == null && !head.containsKey("part") && part == null)
			c = end.get("crc32");
		if (c != null && hex(c) != crc.getValue())
			throw new CRCException("yEnc: CRC32 " + Long.toHexString(crc.getValue()) + " does not match " + c);
	}

	// true when the stream goes on with the =ybegin line of a next part; the stream is left where it was
	private boolean nextPart() throws IOException {
		if (!in.markSupported())
			return false;
		in.mark(8);
		boolean more = true;
		for (char c : "=ybegin ".toCharArray())
			more &= in.read() == c;
		in.reset();
		return more;
	}

	public void reset() {
		out = null;
		head = null;
	}

	private int next() throws IOException, YEncException {
		int b = in.read();
		if (b == -1)
			throw new YEncException("yEnc: =yend missing");
		return b;
	}

	private String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
			if (b != '\r')
				sb.append((char) b);
		return sb.toString();
	}

	// key=value pairs of a =y line; name= takes the rest of the line
	private static Map<String, String> parse(String line) {
		Map<String, String> m = new HashMap<>();
		int n = line.indexOf(" name=");
		if (n >= 0) {
			m.put("name", line.substring(n + 6).trim());
			line = line.substring(0, n);
		}
		for (String t : line.split(" +")) {
			int i = t.indexOf('=');
			if (i > 0)
				m.put(t.substring(0, i), t.substring(i + 1));
		}
		return m;
	}

	private static long num(Map<String, String> m, String key, String header) throws YEncException {
		String v = m.get(key);
		if (v == null)
			throw new MissingParameterException(key, header);
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			throw new InvalidParameterException(key + "=" + v + " in " + header);
		}
	}

	private static long hex(String v) throws YEncException {
		try {
			return Long.parseLong(v, 16);
		} catch (NumberFormatException e) {
			throw new InvalidParameterException("crc=" + v);
		}
	}
}
