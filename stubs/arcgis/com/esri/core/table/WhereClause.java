// Not an ArcGIS Runtime class: the where-clause matching of the ArcGIS stand-in, shared by ShapefileFeatureTable and
// the back-end replacement's map service (stubserver.MapServiceHandler).
package com.esri.core.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches attributes against the where clauses the app builds: terms joined by "and", each
 * "F like '%x%'", "F = 'x'" or "F in ( 'a','b' )" (quotes doubled inside literals). Values are compared as text.
 */
public final class WhereClause {

	private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|[(),=]|[^\\s(),=']+");

	private WhereClause() {
	}

	/** True for an empty clause; IllegalArgumentException for a form it does not know. */
	public static boolean matches(String where, Map<String, ?> attributes) {
		if (where == null || where.trim().length() == 0)
			return true;
		List<String> t = new ArrayList<String>();
		for (Matcher m = TOKEN.matcher(where); m.find();)
			t.add(m.group());
		boolean all = true;
		try {
			for (int i = 0;;) {
				Object v = attributes.get(t.get(i));
				String value = v == null ? null : String.valueOf(v);
				String op = t.get(i + 1).toLowerCase();
				i += 2;
				boolean ok = false;
				if (op.equals("in") && t.get(i).equals("(")) {
					for (i++; !t.get(i).equals(")"); i++)
						ok |= !t.get(i).equals(",") && literal(t.get(i)).equals(value);
					i++;
				} else if (op.equals("like")) {
					ok = value != null && value.matches(likeRegex(literal(t.get(i++))));
				} else if (op.equals("=")) {
					ok = literal(t.get(i++)).equals(value);
				} else {
					throw new IllegalArgumentException(op);
				}
				all &= ok;
				if (i == t.size())
					return all;
				if (!t.get(i++).equalsIgnoreCase("and"))
					throw new IllegalArgumentException(t.get(i - 1));
			}
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Unsupported where clause: " + where, e);
		}
	}

	private static String literal(String token) {
		return token.startsWith("'") ? token.substring(1, token.length() - 1).replace("''", "'") : token;
	}

	/** % is any text, _ any one character. */
	private static String likeRegex(String pattern) {
		StringBuilder sb = new StringBuilder("(?s)");
		for (char c : pattern.toCharArray())
			sb.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		return sb.toString();
	}
}
