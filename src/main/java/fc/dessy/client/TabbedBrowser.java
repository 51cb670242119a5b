/*
 * Draws a row of tabs, one per location in DessyClientFunctions.locationsById, and under it the
 * selected location's directories, then its files, with a scrollbar when the list is long.
 * selectedIndex is the state that traverse, paint, goUp and commandAction share: it picks the tab
 * and is the Integer key used to fetch that tab's SearchLocation. traverse moves between tabs on
 * LEFT/RIGHT and moves the row selection on UP/DOWN. The row index and scroll offset are stored in
 * the SearchLocation itself, and paint reads them back from there. commandAction runs browse, up,
 * metadata and full-sync work on ConcurrencyEngine threads and calls refresh or switches screens
 * when that work completes.
 */
package fc.dessy.client;

import fc.dessy.DessyConfig;
import fc.dessy.client.location.InternetLocation;
import fc.dessy.client.location.LocalLocation;
import fc.dessy.client.location.RemoteLocation;
import fc.dessy.client.location.SearchLocation;
import fc.util.dessy.ConcurrencyEngine;
import fc.util.log.Log;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.List;
import fc.util.midp.ds.Map;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

/**
 * Custom item that draws SearchLocation tabs, directory listings and handles tag commands.
 */
public class TabbedBrowser extends CustomItem implements ItemCommandListener
{
	/**
	 * One off-screen image shared by every instance. It is created only while null, so it keeps
	 * the size of the first buffered paint.
	 */
	private static javax.microedition.lcdui.Image buffer = null;

	private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * Starts small. paint switches it to largeFont once both sides exceed 200 px, and nothing
	 * switches it back.
	 */
	private static Font currentFont = smallFont;
	private static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	/**
	 * One tag screen reused for every tag command. setTarget rewrites its title for each new
	 * target.
	 */
	private TagScreen tagScreen = new TagScreen("");

	private static Image localIcon, internetIcon;
	protected static final Image remoteIcon;

	/**
	 * Icons are loaded in order. If one load throws, the icons loaded before it keep their images
	 * and the rest stay null. A null file icon makes drawRow draw a file outline instead.
	 */
	static
	{
		Image localIcon_ = null;
		Image remoteIcon_ = null;
		Image internetIcon_ = null;

		try
		{
			localIcon_ = Image.createImage("/local.png");
			remoteIcon_ = Image.createImage("/remote.png");
			internetIcon_ = Image.createImage("/internet.png");
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		TabbedBrowser.localIcon = localIcon_;
		remoteIcon = remoteIcon_;
		TabbedBrowser.internetIcon = internetIcon_;
	}

	/**
	 * Records the real content size. traverse only fills width and height while they are still 0,
	 * and paint compares the tab widths against width.
	 */
	protected void sizeChanged(int w, int h)
	{
		super.sizeChanged(w, h);
		this.width = w;
		this.height = h;
	}

	/**
	 * Index of the selected tab. It doubles as the Integer key into locationsById.
	 */
	private int selectedIndex = 0;
	/**
	 * Stays -1 until the first paint computes it from the font.
	 */
	private int lineHeight = -1;
	/**
	 * Default used by traverse scrolling until paint recalculates it from the item height.
	 */
	private int visibleRows = 6;

	private boolean focused = false;
	private boolean enabled = true;

	private int width = 0;
	private int height = 0;
	/**
	 * Viewport size from the latest traverse call.
	 */
	private int traverseWidth = 0;
	private int traverseHeight = 0;

	private Command browseCommand = new Command("Browse", Command.ITEM, 1);
	private Command syncCommand = new Command("Synchronize selected", Command.ITEM, 2);
	private Command upCommand = new Command("Up", Command.BACK, 1);
	private Command metadataCommand = new Command("Show Metadata", Command.ITEM, 1);
	private Command tagCommand = new Command("Tag selected ...", Command.ITEM, 2);
	/**
	 * Holds every "Sync fully with" command so removeSyncCommands and addSyncCommands can toggle
	 * them as a group.
	 */
	private ArrayList syncCommands = new ArrayList();

	private Form metadataForm = new Form("Metadata for File");

	/**
	 * Called from background runnables after a location's contents change, to schedule a repaint.
	 */
	protected final void refresh()
	{
		this.repaint();
	}

	/**
	 * Adds a sync command to this widget.
	 * 
	 * @param text
	 *            Text to display
	 */
	protected final void addSyncCommand(String text)
	{
		// A null name adds nothing. The "Sync fully with " prefix is stripped again in
		// commandAction to recover the location name, so both strings must match.
		if (text == null)
		{
			return;
		}

		Command command = new Command("Sync fully with " + text, Command.ITEM, 5);
		syncCommands.add(command);
		this.addCommand(command);
	}

	/**
	 * Clearing focus makes the next traverse into the item reset the current location's index to
	 * -1 and its scroll offset to 0.
	 */
	protected void traverseOut()
	{
		super.traverseOut();
		focused = false;
		invalidate();
		repaint();
	}

	/**
	 * The metadata form uses the midlet's listener and back command. metadataCommand is the
	 * default command, so the select key opens metadata.
	 */
	public TabbedBrowser(String label)
	{
		super(label);

		metadataForm.setCommandListener(DessyClientMidlet.getInstance());
		metadataForm.addCommand(DessyClientMidlet.backCommand);
		this.addCommand(syncCommand);

		this.addCommand(browseCommand);
		this.addCommand(tagCommand);
		this.addCommand(metadataCommand);
		this.setItemCommandListener(this);
		this.setDefaultCommand(metadataCommand);
	}

	protected void keyPressed(int keyCode)
	{
		// Don't allow key presses when disabled.
		if (!enabled)
		{
			return;
		}

		// Key code -8 goes up one level in the selected location. Every other key gets the default
		// CustomItem handling.
		switch (keyCode)
		{
		case -8:
			// Go up one level in the selected location.
			goUp();
			break;

		default:
			super.keyPressed(keyCode);
		}
	}

	private void goUp()
	{
		// The work runs on a ConcurrencyEngine thread. selectedIndex is read when run starts, so a
		// tab change made in between applies goUp to the new tab.
		ConcurrencyEngine.execute(new Runnable()
		{
			public void run()
			{
				// Both checks guard the cast: the index must be below the map size, and the key
				// must map to a location.
				if (DessyClientFunctions.locationsById.size() > selectedIndex)
				{
					if (DessyClientFunctions.locationsById.get(new Integer(selectedIndex)) != null)
					{
						SearchLocation selected = (SearchLocation) DessyClientFunctions.locationsById.get(new Integer(
								selectedIndex));

						// Try to go up..
						selected.goUp();

						// And refresh this widget to display the correct menu.
						refresh();
					}
				}
			}
		});
	}

	/**
	 * Fixed pixel sizes that the form uses for layout. They do not depend on the font or the
	 * number of rows.
	 */
	protected int getMinContentHeight()
	{
		return 48;
	}

	protected int getMinContentWidth()
	{
		return 300;
	}

	protected int getPrefContentHeight(int w)
	{
		return 190;
	}

	protected int getPrefContentWidth(int h)
	{
		return 600;
	}

	// The maximum length of metadata text shown on the metadata screen
	private static int maxTitleLength = 250;

	// The number of columns to wrap metadata text to
	private static int wrapColumns = 25;

	/**
	 * Truncates to maxTitleLength characters plus " ..." and then breaks lines. For each window of
	 * wrapColumns characters, the last space inside it becomes a newline, or a newline is inserted
	 * at the window end if no space is found. Example: "the quick brown fox jumps over lazy dogs"
	 * (40 chars) has spaces at 3, 9, 15, 19 and 25. The inner scan records 9, 15 and 19 and stops
	 * at 25, so index 19 becomes '\n'. The next window ends at 44, past the end, which gives "the
	 * quick brown fox\njumps over lazy dogs".
	 */
	private static String smartSplit(String origText)
	{
		if (origText == null)
		{
			return null;
		}

		StringBuffer wrapped = null;

		try
		{
			// First, check whether we need to truncate.
			if (origText.length() > maxTitleLength)
			{
				wrapped = new StringBuffer(origText.substring(0, maxTitleLength));
				wrapped.append(" ...");
			}
			else
			{
				wrapped = new StringBuffer(origText);
			}

			// Then, start intelligent wrapping,
			int currentWrapIdx = wrapColumns;
			int lastPosIdx = 0;

			while (currentWrapIdx < wrapped.length())
			{
				int currentSpaceIdx = origText.indexOf(' ', lastPosIdx);
				int lastSpaceIdx = -1;

				// Scan all spaces until we come over the currentWrapIdx
				while (currentSpaceIdx < currentWrapIdx && currentSpaceIdx >= lastPosIdx)
				{
					currentSpaceIdx = origText.indexOf(' ', currentSpaceIdx + 1);

					if (currentSpaceIdx < currentWrapIdx && currentSpaceIdx >= lastPosIdx)
					{
						lastSpaceIdx = currentSpaceIdx;
					}
				}

				// Inserting a newline at the window end makes the buffer one character longer. The
				// next window then starts from that point.
				if (lastSpaceIdx > 0)
				{
					wrapped.setCharAt(lastSpaceIdx, '\n');
					currentWrapIdx = lastSpaceIdx;
				}
				else
				{
					wrapped.insert(currentWrapIdx, '\n');
				}

				lastPosIdx = currentWrapIdx;
				currentWrapIdx = currentWrapIdx + wrapColumns;
			}
		}
		catch (Throwable ex)
		{
			// On any Throwable the method logs a warning and returns the text wrapped so far.
			Log.warning("smartSplit caught:" + ex);
		}

		return wrapped.toString();
	}

	/**
	 * Returning false lets the form move focus out of this item. That happens with no location, on
	 * LEFT at the first tab, RIGHT at the last tab, UP above the first row and DOWN at the last
	 * row.
	 */
	protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visibleRect_inout)
	{

		traverseWidth = viewportWidth;
		traverseHeight = viewportHeight;

		if (width == 0)
		{
			width = traverseWidth;
		}
		if (this.height == 0)
		{
			height = traverseHeight;
		}

		// Entering the item with no direction only takes focus. The selection stays as it was.
		if (dir == CustomItem.NONE)
		{
			focused = true;

			return true;
		}

		int startIdx = -1, scrollOffset = 0;
		SearchLocation loc = null;

		if (dir != Canvas.LEFT && dir != Canvas.RIGHT)
		{
			// No elements available to show?
			if (DessyClientFunctions.locationsById.size() <= selectedIndex)
			{
				return false;
			}

			// Is there an entry to show?
			if (DessyClientFunctions.locationsById.get(new Integer(selectedIndex)) == null)
			{
				return false;
			}
			else
			{
				loc = (SearchLocation) DessyClientFunctions.locationsById.get(new Integer(selectedIndex));
				// On a fresh entry the selection starts above the first row. Otherwise the row
				// index and scroll offset stored in the location carry on.
				if (!focused)
				{
					loc.setIndex(-1);
					loc.setScrollOffset(0);
				}
				else
				{
					startIdx = loc.getIndex();
					scrollOffset = loc.getScrollOffset();
				}
			}
		}

		// The first UP or DOWN after entering only gains focus, and it moves no row.
		if (!focused && (dir == Canvas.UP || dir == Canvas.DOWN))
		{
			focused = true;
			return true;
		}

		boolean needRepaint = false;

		switch (dir)
		{
		case Canvas.RIGHT:
			if (selectedIndex + 1 < DessyClientFunctions.locationsById.size())
			{
				selectedIndex = selectedIndex + 1;
				needRepaint = true;
			}
			else
			{
				needRepaint = false;
			}
			break;

		case Canvas.LEFT:
			if (selectedIndex > 0)
			{
				selectedIndex = selectedIndex - 1;
				needRepaint = true;
			}
			else
			{
				needRepaint = false;
			}
			break;

		case Canvas.UP:
			// Example with scroll offset 1 and index 1: UP gives startIdx 0, which is below 1, so
			// the offset drops to 0 to keep the selected row visible.
			if (startIdx > 0)
			{
				startIdx = startIdx - 1;
				needRepaint = loc.selectPrevious();

				if (startIdx < scrollOffset)
				{
					scrollOffset = scrollOffset - 1;
					loc.setScrollOffset(scrollOffset);
				}
			}
			else
			{
				// Moving above the first row clears the selection to -1 and returns false, so the
				// item gives up focus upward.
				loc.setIndex(-1);
				needRepaint = false;
			}
			break;

		case Canvas.DOWN:
			if (startIdx < loc.getResultCount() - 1)
			{
				startIdx = startIdx + 1;
				loc.selectNext();

				// Example with visibleRows 6, offset 0 and index 5: DOWN gives startIdx 6, which
				// is at least 0 + 6, so the offset becomes 1.
				if (startIdx >= scrollOffset + visibleRows)
				{
					scrollOffset = scrollOffset + 1;
					loc.setScrollOffset(scrollOffset);
				}

				needRepaint = true;
			}
			else
			{
				needRepaint = false;
			}
			break;
		}

		if (needRepaint)
		{
			repaint();
		}

		return needRepaint;
	}

	/**
	 * A bgColor of -1 skips the background fill. The icon and text use fixed x positions 3 and 21;
	 * x only places the background.
	 */
	private void drawRow(String text, javax.microedition.lcdui.Graphics g, int x, int y, int w, int fgColor,
			int bgColor, boolean isFile, Image fileIcon)
	{
		g.setColor(bgColor);
		if (bgColor != -1)
		{
			g.fillRoundRect(x, y, w, this.lineHeight, 4, 4);
		}

		// Icon height, vertically centered in the row.
		int iconHeight = Math.max((int) (lineHeight * 0.7), lineHeight - 6);
		int iconMargin = (lineHeight - iconHeight) / 2;

		// Calculate the placement of the item icon (file or dir).
		int iconY = y + iconMargin;

		// Files are rectangular icons ..
		if (isFile)
		{
			if (fileIcon == null)
			{
				g.setColor(fgColor);
				g.drawRect(3, iconY, 16, iconHeight);
				g.setColor(bgColor);
				g.fillRect(3, iconY, 2, 2);
				g.setColor(fgColor);
				g.drawLine(3, iconY + 2, 5, iconY);
				g.drawLine(3, iconY + 2, 5, iconY + 2);
				g.drawLine(5, iconY, 5, iconY + 2);

				for (int i = iconY + 2; i < iconHeight; i += 2)
				{
					g.drawLine(5, i, 17, i);
				}
			}
			else
			{
				g.drawImage(fileIcon, 3, y, Graphics.TOP | Graphics.LEFT);
				g.setColor(DessyConfig.textColor);
			}
		}
		else
		{
			// Dirs are folder icons ...
			g.setColor(fgColor);
			// The folder body starts one margin lower. The 8 px wide rectangle above it forms the
			// folder tab.
			g.fillRect(3, iconY + iconMargin, 16, iconHeight - iconMargin);
			g.fillRect(3, iconY, 8, iconMargin);
		}

		g.drawString(text, 21, y, Graphics.TOP | Graphics.LEFT);
	}

	protected void paint(javax.microedition.lcdui.Graphics g, int w, int h)
	{
		javax.microedition.lcdui.Graphics buffGraphics;

		// A background color of -1 paints straight onto g with no clearing. Any other color paints
		// into the shared buffer, clears it first and copies it to g at the end.
		if (DessyConfig.backgroundColor == -1)
		{
			buffGraphics = g;
			g.setColor(DessyConfig.backgroundColor);
		}
		else
		{
			if (buffer == null)
			{
				buffer = javax.microedition.lcdui.Image.createImage(w, h);
			}

			if (w > 200 && h > 200)
			{
				currentFont = largeFont;
			}

			buffGraphics = buffer.getGraphics();
			buffGraphics.setColor(DessyConfig.backgroundColor);
			buffGraphics.fillRect(0, 0, w, h);
		}

		buffGraphics.setFont(currentFont);

		int displayWidth = w - 6;
		int currentY = 0;

		// Font size
		if (lineHeight == -1)
		{
			buffGraphics.setFont(currentFont);
			// Computed once, from the font in effect at the first paint, with a minimum of 16 px.
			lineHeight = currentFont.getHeight() + 0;
			lineHeight = lineHeight < 16 ? 16 : lineHeight;
		}

		// Determine correct widths for tab labels.
		String[] tabLabels = null;
		int[] tabWidths = null;
		int tabWidthSum = 0;

		// There are some registered browse locations. Build a List of the
		// loaded results and draw the name at each location. A rectangle
		// outlines the current position ..
		if (DessyClientFunctions.locationsById != null && DessyClientFunctions.locationsById.size() != 0)
		{
			tabLabels = new String[DessyClientFunctions.locationsById.size()];

			for (int i = 0; i < tabLabels.length; i++)
			{
				// paint expects every key from 0 to size-1 to be present in locationsById.
				tabLabels[i] = ((SearchLocation) DessyClientFunctions.locationsById.get(new Integer(i))).getName();
			}

			int tabsWidth = tabLabels.length;
			tabWidths = new int[tabLabels.length];

			double localWidth = currentFont.stringWidth("Local");

			for (int i = 0; i < tabLabels.length; i++)
			{
				tabWidths[i] = currentFont.stringWidth(tabLabels[i]);
				tabWidthSum += tabWidths[i];
			}

			// Prevent tabs to extend over the device width and truncate them if needed.
			if (tabWidthSum + tabsWidth * 6 > width)
			{
				for (int i = 0; i < tabLabels.length; i++)
				{
					double ratio = tabWidths[i] / localWidth;

					if (ratio > 1)
					{
						tabWidths[i] = (int) (tabWidths[i] / ratio);

						if (tabLabels[i].length() > 7)
						{
							tabLabels[i] = tabLabels[i].substring(0, 7) + "...";
						}
					}
				}
			}

			buffGraphics.setColor(DessyConfig.borderColor);

			int baseX = 3;

			// Each tab is its label width plus 6 px, starting at x 3. The selected tab is filled
			// and the others are outlined. The text loop starts at x 6 and advances by the same
			// widths, so each label sits 3 px inside its tab.
			for (int i = 0; i < tabLabels.length; i++)
			{
				int labelWidth = currentFont.stringWidth(tabLabels[i]) + 6;

				if (this.selectedIndex == i)
				{
					buffGraphics.fillRoundRect(baseX, currentY, labelWidth, lineHeight, 6, 6);
				}
				else
				{
					buffGraphics.drawRoundRect(baseX, currentY, labelWidth, lineHeight, 6, 6);
				}

				baseX = baseX + labelWidth;
			}

			int xpos = 6;
			buffGraphics.setColor(DessyConfig.textColor);

			for (int i = 0; i < tabLabels.length; i++)
			{
				buffGraphics.drawString(tabLabels[i], xpos, currentY + 2, Graphics.TOP | Graphics.LEFT);
				xpos = xpos + currentFont.stringWidth(tabLabels[i]) + 6;
			}
		}

		// Border beneath the tabs.
		buffGraphics.setColor(DessyConfig.borderColor);
		buffGraphics.drawRect(0, lineHeight, w, h);

		// Begin path
		currentY = currentY + (lineHeight + 3);

		// Each row takes lineHeight + 3 px. Example with h 190 and lineHeight 16: (190 - 19) / 19
		// gives 9 rows. traverse uses this value for scrolling.
		visibleRows = (h - currentY) / (lineHeight + 3);

		javax.microedition.lcdui.Image currentIcon = null;
		SearchLocation currentLoc = null;

		if (DessyClientFunctions.locationsById.size() > selectedIndex)
		{
			currentLoc = (SearchLocation) DessyClientFunctions.locationsById.get(new Integer(selectedIndex));
		}
		else
		{
			currentLoc = null;
		}

		// A missing location, or one whose isEmpty() is true, shows the "No entries" placeholder
		// instead of a listing.
		if (currentLoc == null || currentLoc.isEmpty())
		{
			buffGraphics.setColor(DessyConfig.borderColor);
			buffGraphics.fillRoundRect(3, currentY, displayWidth, lineHeight, 4, 4);

			// No entries to show!
			buffGraphics.setColor(DessyConfig.textColor);
			buffGraphics.drawString("No entries", 21, currentY, Graphics.TOP | Graphics.LEFT);

			// The buffer is copied before the early return so the placeholder row shows.
			if (buffer != null)
			{
				g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			return;
		}

		String currentTabLabel = null;

		// The icon is chosen by the tab name, "Local", "Internet" or anything else, and used for
		// every file row in that tab.
		if ((currentTabLabel = currentLoc.getName()).equals("Local"))
		{
			currentIcon = localIcon;
		}
		else if (currentTabLabel.equals("Internet"))
		{
			currentIcon = internetIcon;
		}
		else
		{
			currentIcon = remoteIcon;
		}

		// Directories take indices 0 to dirs-1 and files follow as dirs + i. Comparing with
		// getIndex uses the same numbering. Rows before the scroll offset are skipped, and drawing
		// stops once visibleRows rows are shown.
		int fileOffset = currentLoc.getScrollOffset();
		int dirCount = 0;

		List locDirs = currentLoc.getDirs();
		int currentIdx = currentLoc.getIndex();

		while (dirCount < locDirs.size())
		{
			if (dirCount >= fileOffset)
			{
				// Advance by one if this is not the first printed line
				if (dirCount > fileOffset)
				{
					currentY = currentY + (lineHeight + 3);
				}

				// Background
				int fgColor = dirCount == currentIdx ? DessyConfig.highlightTextColor : DessyConfig.textColor;
				int bgColor = dirCount == currentIdx ? DessyConfig.highlightColor : DessyConfig.backgroundColor;

				drawRow(currentLoc.toRootPath((String) locDirs.get(dirCount)), buffGraphics, 0 + 2, currentY,
						displayWidth, fgColor, bgColor, false, null);

				// Extend until visible rows are reached.
				if (dirCount + 1 == visibleRows + fileOffset)
				{
					break;
				}
			}

			dirCount = dirCount + 1;
		}

		List files = currentLoc.getFiles();

		for (int i = 0; i < files.size(); i++)
		{
			if (dirCount + i >= fileOffset)
			{
				// Advance by one if this is not the first printed line
				if (dirCount + i > fileOffset || locDirs.size() - 1 >= fileOffset)
				{
					currentY = currentY + (lineHeight + 3);
				}

				// Background.
				int fgColor = dirCount + i == currentIdx ? DessyConfig.highlightTextColor : DessyConfig.textColor;
				int bgColor = dirCount + i == currentIdx ? DessyConfig.highlightColor : DessyConfig.backgroundColor;

				drawRow(currentLoc.toRootPath((String) files.get(i)), buffGraphics, 0 + 2, currentY, displayWidth,
						fgColor, bgColor, true, currentIcon);

				// Extend until visible rows are reached.
				if (dirCount + i + 1 == visibleRows + fileOffset)
				{
					break;
				}
			}
		}

		// Let's see if we can draw a scrollbar for results.
		int scrollbarX = 0;
		int scrollbarY = 0 + (lineHeight + 3);
		int scrollbarHeight = h - 0 - (lineHeight + 3);
		int scrollbarWidth = w;

		SearchLocation scrollLoc = null;

		if ((scrollLoc = (SearchLocation) DessyClientFunctions.locationsById.get(new Integer(selectedIndex))) != null)
		{
			int resultSize = scrollLoc.getResultCount();
			int selectorOffset = scrollLoc.getScrollOffset();

			// The scrollbar is only drawn when the results would need more than h at 24 px each.
			if (h < resultSize * 24)
			{
				scrollbarY = scrollbarY + 3;
				scrollbarHeight = scrollbarHeight - 6;

				buffGraphics.setColor(DessyConfig.borderColor);

				buffGraphics.fillRect(scrollbarX + scrollbarWidth - 3, scrollbarY, 3, scrollbarHeight);

				// Selector ...
				if (resultSize != 0)
				{
					// The thumb starts at scrollOffset/resultCount of the track. Its length is
					// visibleRows/resultCount of the track, with a minimum of 4 px.
					int selectorY = scrollbarY + (int) ((double) selectorOffset / (double) resultSize * scrollbarHeight);
					// Example with h 190 and lineHeight 16: the track starts at 22 and is 165
					// long. With 30 results, offset 6 and 9 visible rows, the thumb starts 33 px
					// down and is 49 px tall.
					int selectorHeight = Math.max((int) ((double) visibleRows / (double) resultSize * scrollbarHeight),
							4);

					buffGraphics.setColor(DessyConfig.highlightColor);
					buffGraphics.fillRoundRect(scrollbarX + scrollbarWidth - 3 + 1, selectorY, 2, selectorHeight, 1, 1);
				}
			}
		}

		if (buffer != null)
		{
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	// ------------------------------------------------------------------------
	// CLASS SPECIFIC METHODS
	// ------------------------------------------------------------------------

	public void commandAction(Command cmd, Item i)
	{
		// The location is looked up by selectedIndex when the command fires. All commands are
		// ignored while the item is disabled or the tab has no location.
		final SearchLocation location = (SearchLocation) DessyClientFunctions.locationsById
				.get(new Integer(selectedIndex));

		// No current location to parse
		if (!enabled || location == null)
		{
			return;
		}

		// The command may be a Sync XX command to sync all files that we know
		// from this remote location with local locations.
		if (cmd == syncCommand)
		{
			// Commands are removed before syncing so a second sync cannot start from this menu.
			removeSyncCommands();

			// Status is shown right after the sync request. This branch does not add the commands
			// back.
			location.requestSync();
			DessyClientMidlet.getInstance().showStatus();
		}
		else if (syncCommands.contains(cmd))
		{
			// Stripping the prefix recovers the name passed to addSyncCommand. That name is then
			// the key into locationsByName.
			final String s = cmd.getLabel().substring("Sync fully with ".length());

			if (s == null)
			{
				return;
			}

			Log.info("Sync fully with " + s);

			// On a background thread, the named location must be a RemoteLocation and the "Local"
			// entry must be a LocalLocation. Only then are the sync commands removed and syncWith
			// started. Any Throwable puts the commands back.
			ConcurrencyEngine.execute(new Runnable()
			{
				public void run()
				{
					SearchLocation locationByName = null;

					if (DessyClientFunctions.locationsByName != null)
					{
						try
						{
							// Find this location object by name again.
							if ((locationByName = (fc.dessy.client.location.SearchLocation) DessyClientFunctions.locationsByName
									.get(s)) == null)
							{
								return;
							}

							if (!(locationByName instanceof RemoteLocation))
							{
								// Only remote locations can be synced fully.
							}
							else
							{
								RemoteLocation remote = (RemoteLocation) locationByName;

								// And try to find a Local location object to
								// sync with.
								SearchLocation loc;
								if ((loc = (SearchLocation) DessyClientFunctions.locationsByName.get("Local")) == null)
								{
									return;
								}

								// Just check if this is really a local location
								// ..
								if (!(loc instanceof LocalLocation))
								{
									return;
								}

								// Begin the sync process by disabling the sync
								// commands ..
								removeSyncCommands();

								LocalLocation local = (LocalLocation) loc;

								local.syncWith(remote);
							}
						}
						catch (Throwable t)
						{
							addSyncCommands();

							Log.error("Caught in full sync: " + t);
							t.printStackTrace();
						}
					}
				}
			});

			// The status screen appears at once, while the full sync is still running.
			DessyClientMidlet.getInstance().showStatus();
		}
		else if (cmd == browseCommand)
		{
			ConcurrencyEngine.execute(new Runnable()
			{
				public void run()
				{
					// openSelected runs off the UI thread, and the widget repaints only when it
					// reports true.
					if (location.openSelected())
					{
						refresh();
					}
				}
			});
		}
		else if (cmd == tagCommand)
		{
			// Prevent tagging InternetLocation elements ..
			if (location instanceof InternetLocation)
			{
				return;
			}

			// Reuse the tag screen and switch to it.
			tagScreen.setTarget(location);
			DessyClientMidlet.getDisplay().setCurrent(tagScreen);
		}
		else if (cmd == upCommand)
		{
			goUp();
		}
		else if (cmd == metadataCommand)
		{
			// The command is removed while the form is being filled so it cannot start twice. It
			// is added back only after the form is shown.
			removeCommand(metadataCommand);
			ConcurrencyEngine.execute(new Runnable()
			{
				public void run()
				{
					try
					{
						fillMetadata(location);
						DessyClientMidlet.getDisplay().setCurrent(metadataForm);
						addCommand(metadataCommand);
					}
					catch (Throwable t)
					{
						Log.error("Caught in updateMdScreen: " + t);
						t.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Removes all sync commands, which is used to prevent the user from starting more than one synchronization for the
	 * current location.
	 */
	public final void removeSyncCommands()
	{
		removeCommand(syncCommand);

		for (Iterator i = syncCommands.iterator(); i.hasNext();)
		{
			Command c = (Command) i.next();
			removeCommand(c);
		}
	}

	/**
	 * Adds all sync commands.
	 */
	public final void addSyncCommands()
	{
		addCommand(syncCommand);

		for (Iterator i = syncCommands.iterator(); i.hasNext();)
		{
			Command c = (Command) i.next();
			addCommand(c);
		}
	}

	/**
	 * The form is cleared first, so a location with no current item or no metadata yields an empty
	 * form that keeps its previous title.
	 */
	private void fillMetadata(SearchLocation loc)
	{
		metadataForm.deleteAll();

		if (loc != null)
		{
			String current = loc.getCurrentItem();

			if (current != null)
			{
				String path = loc.toRootPath(current);

				if (path != null)
				{
					metadataForm.setTitle(path);

					Map metadata = loc.getMetadata();

					if (metadata != null)
					{
						for (Iterator i = metadata.entrySet().iterator(); i.hasNext();)
						{
							Map.Entry e = (Map.Entry) i.next();

							if (e != null)
							{
								String mdKey = (String) e.getKey();

								if (mdKey != null)
								{
									// Keys longer than wrapColumns are cut to 21 characters plus "
									// ...". A 30-character key therefore shows as 25 characters.
									if (mdKey.length() > wrapColumns)
									{
										mdKey = mdKey.substring(0, wrapColumns - 4) + " ...";
									}

									// Values go through smartSplit. A null value is skipped, so
									// its key does not appear.
									String mdVal = smartSplit((String) e.getValue());

									if (mdVal != null)
									{
										StringItem md = new StringItem(mdKey, mdVal);
										metadataForm.append(md);
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
