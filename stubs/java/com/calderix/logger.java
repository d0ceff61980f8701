/* Stand-in for the game engine's logger: prints its arguments, and a throwable's stack trace. */
package com.calderix;

public class logger {
	public static void log(Object... args) {
		StringBuilder line = new StringBuilder();
		for (Object arg : args) {
			if (line.length() > 0) line.append(' ');
			line.append(arg);
		}
		System.out.println(line);
		for (Object arg : args) {
			if (arg instanceof Throwable) ((Throwable) arg).printStackTrace(System.out);
		}
	}
}
