package fc.dessy.client;

import fc.dessy.client.location.SearchLocation;
import fc.dessy.lang.TextLib;
import fc.util.StringUtil;
import fc.util.dessy.ConcurrencyEngine;
import fc.util.log.Log;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form for entering tag words. Its commands go back to the main form and refocus the results
 * browser.
 */
public class TagScreen extends Form implements CommandListener
{
	private TextField tagField = new TextField("Tag", "important", 255, TextField.ANY);

	private static Command tagCommand = new Command("Tag", Command.ITEM, 1);
	private static Command cancelCommand = new Command("Cancel", Command.BACK, 2);

	private SearchLocation target = null;

	public TagScreen(String tagword)
	{
		super("Tag " + tagword + " with ...");

		this.append(tagField);
		this.addCommand(cancelCommand);
		this.addCommand(tagCommand);

		this.setCommandListener(this);
	}

	public final String getTagText()
	{
		return tagField.getString();
	}

	/**
	 * The title records the location's current item at the moment of this call.
	 */
	public final void setTarget(SearchLocation target)
	{
		this.target = target;
		this.setTitle("Tag " + target.getCurrentItem() + " with ...");
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == tagCommand)
		{
			// Tagging runs in the background. The display switches back right away without waiting
			// for it.
			ConcurrencyEngine.execute(new Runnable()
			{
				public void run()
				{
					try
					{
						// Query the entered tag text
						String tagWith = getTagText();

						// Do nothing when no text was entered
						if (tagWith == null || tagWith.length() == 0)
						{
							return;
						}

						// Lowercase the tag text
						tagWith = tagWith.toLowerCase();

						// It's possible that the tag word is separated by a
						// colon - typically this would be the tag: text.
						// First, locate the position of the first colon if any..
						String tagWithout = null;
						String tagField_ = null;
						int colonIdx = tagWith.indexOf(':') + 1; // 0 on no colon.

						// This needs at least one char before the colon. "genre:rock jazz" gives
						// field "genre:" and words "rock jazz". A leading colon falls back to "tag:".
						if (colonIdx > 1)
						{
							tagField_ = tagWith.substring(0, colonIdx);
							tagWithout = tagWith.substring(colonIdx);
						}
						else
						{
							// Default to tag field separator.
							tagField_ = "tag:";
							tagWithout = tagWith;
						}

						if (tagWithout == null)
						{
							return;
						}

						String[] tokens = null;
						if ((tokens = StringUtil.splitWords(tagWithout, true, TextLib.allowedControlChars)) == null
								|| tokens.length <= 0)
						{
							return;
						}

						// tagEntry is called once per word, always with the same field.
						for (int i = 0; i < tokens.length; i++)
						{
							target.tagEntry(tagField_, tokens[i]);
						}
					}
					catch (Throwable t)
					{
						Log.error("tag caught: " + t);
						t.printStackTrace();
					}
				}
			});

			DessyClientMidlet.getDisplay().setCurrent(DessyClientMidlet.getMainForm());
			DessyClientMidlet.getDisplay().setCurrentItem(DessyClientMidlet.getInstance().resultsBrowser);
		}
		else if (c == cancelCommand)
		{
			DessyClientMidlet.getDisplay().setCurrent(DessyClientMidlet.getMainForm());
			DessyClientMidlet.getDisplay().setCurrentItem(DessyClientMidlet.getInstance().resultsBrowser);
		}
	}
}
