/*
 * Counts how often each distinct token string occurs and prints those counts sorted by frequency.
 * The output can be limited to tokens at or above a minimum count, to tokens containing a regex
 * match, or both. Counts live in a HashMap keyed by token text, and displayToken snapshots and
 * sorts them on each call. The atomic counter is advanced only through incrementAndGet, never by
 * addToken.
 */
package ca.selmetor.ict.nlp.structpred.Common.Tokenizer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TokenAnalyzer {

	private boolean reverseSort = false;
	private AtomicInteger cnt = new AtomicInteger();

	protected HashMap<String, TokenCount> tokenCounter = new HashMap<String, TokenCount>();

	public TokenAnalyzer(boolean reverseSort) {
		this.reverseSort = reverseSort;
	}

	/**
	 * Adds each element by its toString form and skips elements whose text is empty.
	 */
	public <T> void addToken(Iterable<T> list) {
		for (T item : list) {
			String token = item.toString();
			if (!token.isEmpty())
				addToken(token);
		}
	}

	public int getTotalToken() {
		return cnt.get();
	}

	public final int incrementAndGet() {
		return cnt.incrementAndGet();
	}

	public void addToken(String token) {
		if (tokenCounter.containsKey(token)) {
			tokenCounter.get(token).increasCount();
		} else {
			tokenCounter.put(token, new TokenCount(token, 1, reverseSort));
		}
	}

	protected TokenCount[] sortTokenByCopunt() {
		// Ties compare as 0, and Arrays.sort on objects is stable, so tokens with equal counts
		// keep the unspecified HashMap order.
		TokenCount[] tokens = tokenCounter.values().toArray(new TokenCount[] {});
		Arrays.sort(tokens);
		return tokens;
	}

	public void displayToken(OutputStream out, int limit, String regex) {
		TokenCount[] list = sortTokenByCopunt();
		PrintWriter writter = null;
		try {
			writter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF8")));
			// only used when a non-empty regex is given
			Pattern patRegex = regex == null ? null : Pattern.compile(regex);

			// When the minimum count is above 1 and the regex is non-empty, both filters apply and
			// the token column is 25 wide; every other case uses a 50-wide column.
			if (limit > 1 && regex != null && !regex.isEmpty()) {
				writter.format("\n%-25s  %-12s\n", "Token List", "Token Frequency");
				for (TokenCount each : list) {
					// The early break assumes counts are in descending order, which holds when
					// reverseSort is false.
					if (each.count < limit) {
						break;
					}
					Matcher m = patRegex.matcher(each.token);
					// find() accepts a match anywhere in the token, not only a match of the whole
					// token.
					if (m.find())
						writter.format("%-25s  %-12d\n", each.token, each.count);
				}
			} else {
				writter.format("\n%-50s  %-12s\n", "Token List", "Token Frequency\n");

				// A limit of 1 or less with no regex prints everything; a limit of 1 or less with
				// a regex filters by regex only; otherwise only the count limit applies.
				if ((limit <= 1 && (regex == null || regex.isEmpty()))) {
					for (TokenCount each : list)
						writter.format("%-50s  %-12d\n", each.token, each.count);
				} else {
					if (limit <= 1) {
						for (TokenCount each : list) {
							Matcher m = patRegex.matcher(each.token);
							if (m.find()) {
								writter.format("%-50s  %-12d\n", each.token, each.count);
							}
						}
					} else {
						for (TokenCount each : list) {
							if (each.count < limit) {
								break;
							}
							writter.format("%-50s  %-12d\n", each.token, each.count);
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writter != null) {
				// The writer is only flushed, not closed, so the caller's stream stays open.
				writter.flush();
			}
		}
	}

	protected class TokenCount implements Comparable<TokenCount> {

		private String token;
		private int count;
		private boolean reverse = false;

		public TokenCount(String token, int count, boolean reverse) {
			this.token = token;
			this.count = count;
			this.reverse = reverse;
		}

		public void increasCount() {
			this.count++;
		}

		@Override
		public int compareTo(TokenCount o) {
			// With reverse false, larger counts sort first; with reverse true, smaller counts sort
			// first.
			if (count == o.count)
				return 0;
			if (count > o.count)
				return reverse ? 1 : -1;
			else
				return reverse ? -1 : 1;
		}

		public String getToken() {
			return token;
		}

		public void setToken(String token) {
			this.token = token;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}

}
