package fc.dessy.client;

import fc.util.StringUtil;

public class DessyContext {
	private String args;
	private String command;
	private String savedArgs;

	public DessyContext() {
		this.args = null;
		this.savedArgs = null;
		this.command = null;
	}

	/** Parses a command from the given line and saves it internally **/
	public final void parseLine(String line) {
			if(line == null)
					return;

		// strip newlines
		int nlAt = 0;
		while((nlAt = line.indexOf('\n')) > 0) {
			if(nlAt == line.length() - 1) {
				line = line.substring(0, nlAt);
			} else
				line = line.substring(0, nlAt) + line.substring(nlAt + 1);
		}

			final int sp;
			// A space at index 0 does not split the line, so the whole line becomes the command.
			if((sp = line.indexOf(' ')) > 0) {
					String cmd = line.substring(0, sp);
					int i = sp + 1;
					// Runs of whitespace after the command are skipped, so "get   x" gives
					// arguments "x"; "get " gives empty arguments.
					while (i < line.length() && StringUtil.isWhitespace(line.charAt(i)))
							i++;
					this.args = line.substring(i);

					this.command = cmd;
			} else {
					this.command = line;
			}
	}

	/**
	 * Keeps the last parsed arguments for later use.
	 */
	public final void saveArgs() {
			this.savedArgs = this.args;
	}

	public final String getSavedArgs() {
			return this.savedArgs;
	}

	public final String getCommand() {
			return this.command;
	}
}
