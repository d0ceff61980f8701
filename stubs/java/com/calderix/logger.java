/*
 * Stand-in for the game engine's logger: fills each {} of the first argument with the next
 * argument, joins the rest after it, and prints a throwable's stack trace.
 */
package com.calderix;

public class logger {
	public static void log(Object... args) {
		StringBuilder line = new StringBuilder();
		int next = 1;
		if (args.length > 0) {
			String text = String.valueOf(args[0]);
			int from = 0;
			for (int at = text.indexOf("{}"); at >= 0 && next < args.length; at = text.indexOf("{}", from)) {
				line.append(text, from, at).append(args[next++]);
				from = at + 2;
			}
			line.append(text.substring(from));
		}
		for (int i = next; i < args.length; i++) {
			line.append(' ').append(args[i]);
		}
		System.out.println(line);
		for (Object arg : args) {
			if (arg instanceof Throwable) ((Throwable) arg).printStackTrace(System.out);
		}
	}
}
