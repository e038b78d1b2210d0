/*
 * Keeps a fixed-size list of scores and names, sorted descending or ascending, and draws it as a
 * centred three-column table or as a name-entry screen under title lines. The constructor fills
 * rows from a "score|name|..." string, and loadFromUrl can replace them from a "score,name" file.
 * The text and arrays are parsed through the owning GfxEngine. qualifies and insertScore put a new
 * score in place. saveScore sends one row to a server script. handleKey edits playerName, which
 * drawEditor shows. prepareFont sets the engine font and rowHeight, so every drawing path calls
 * it, directly or through measure, before using rowHeight.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;

public class HighScoreTable {

	private GfxEngine   game;
	private final String congratsMessage = "CONGRATULATIONS !|You have a new high score|Please enter your name.";
	private final String headerText = "RANK|SCORE|NAME";
	private int          entryCount;
	private int          cursor;
	private int          fontSize = 14;
	private int          fontStyle = 3;
	private int          margin = 16;
	private int          gap = 4;
	/**
	 * Recomputed from the engine's line height on each prepareFont call.
	 */
	private int          rowHeight;
	private int          maxNameLength;
	private int          subtitleLines;
	/**
	 * rankWidth, scoreWidth and nameWidth are column widths in pixels, set by measure and read by
	 * drawTable.
	 */
	private int          rankWidth;
	private int          scoreWidth;
	private int          nameWidth;
	/**
	 * drawEditor uses this as a pixel width limit for the name while editing, not as a row index;
	 * -1 means no limit.
	 */
	private int          highlightRow;
	private Color        textColor = Color.white;
	private long[]       scores;
	private String[]     names;
	private String[]     titleLabels;
	private String[]     columnHeaders;
	private String       scoreData;
	private String       savedPath = null;
	private String       ownerPath = null;
	public  String       playerName = "PLAYER";
	/**
	 * True keeps higher scores first, false keeps lower scores first.
	 */
	private boolean      descending;
	private boolean      cursorVisible = true;
	private boolean      editing = false;
	private Point        position = null;

	public HighScoreTable () {}

	public HighScoreTable(GfxEngine game, int entries, boolean descending, int maxNameLength, String initialValues) {
		this.game = game;
		this.entryCount = entries;
		this.scoreData = initialValues;
		this.descending = descending;
		this.maxNameLength = maxNameLength;
		scores = new long[entries];
		names = new String[entries];
		loadScores();
		setTitles(congratsMessage);
		setColumnHeaders(headerText);
		editing = false;
		highlightRow = -1;
	}
       
 	/**
 	 * Printable ASCII 32 to 126 is appended, up to 128 characters while editing or maxNameLength
 	 * otherwise. Backspace and delete remove the last character, Enter clears overlayFront, and
 	 * any other code is ignored.
 	 */
 	public final void handleKey(int keyCode) {
		int strLen = playerName.length();
		if (keyCode >= 32 && keyCode <= 126) {
			if (editing) {
				if (strLen < 128)
					playerName += (char) keyCode;
			} else if (strLen < maxNameLength)
				playerName += (char) keyCode;
		} else
			switch (keyCode) {
				case KeyEvent.VK_BACK_SPACE: case KeyEvent.VK_DELETE:
					if (strLen > 0)
						playerName = playerName.substring(0, strLen - 1);
					break;
				case KeyEvent.VK_ENTER:
					game.overlayFront = false;
			   		break;
			}
	}
	
 	private final int maxWidth (int maxSoFar, String text) { return Math.max(maxSoFar, game.getTextWidth(text)); }
	
	private final void loadScores() {
		// The data must hold exactly two tokens per entry, for example "100|AL|50|BO" for two
		// entries. Anything else leaves the arrays at 0 and null.
		if (scoreData == null || scoreData.equals("") || game.countTokens2(scoreData, "|") != entryCount * 2) return;
		for ( int i = 0; i < entryCount; i++ ) {
        	 scores[i] = game.getLongParam ( scoreData, "|", i * 2 );
        	 names[i] = game.getParamToken ( scoreData, "|", i * 2 + 1 );
		}
 	}

	private final int drawCentered ( Graphics g, String text, int left, int top, int width ) {
		int x = left + (width - game.getTextWidth(text)) / 2;
		g.drawString ( text, x, top + game.getAscent() );
		return x;
	}

	public final long getScore ( int num ) { return scores[num];	 }

    public final int[] measure() {
    	rankWidth = 0;
    	scoreWidth = 0;
    	nameWidth = 0;
    	prepareFont();
    	for (int i = 0; i < entryCount; i++) {
    		// The widest of "1.", "2."... and the header sets the rank column, and likewise for
    		// scores and names.
    		rankWidth = maxWidth(rankWidth, new StringBuffer().append(i + 1).append(".").toString());
       		scoreWidth = maxWidth(scoreWidth, String.valueOf(scores[i]));
       		nameWidth = maxWidth(nameWidth, names[i]);
    	}
    	rankWidth = maxWidth(rankWidth, columnHeaders[0]);
    	scoreWidth = maxWidth(scoreWidth, columnHeaders[1]);
    	nameWidth = maxWidth(nameWidth, columnHeaders[2]);
    	// Two margins, one between each pair of columns, matching the offsets drawTable uses.
    	int width = margin * 2 + rankWidth + scoreWidth + nameWidth;
    	// One header row plus entryCount rows, with a gap before each entry: rowHeight 16, 3
    	// entries, gap 4 gives 16*4 + 4*3 = 76.
    	int height = rowHeight * (entryCount + 1) + gap * entryCount;
    	return new int[] {width, height};
    }
	
	public final int insertScore ( long score, String name ) {
		int insertAt = entryCount, i;
		// Walks up from the bottom while the entry above ranks worse. For descending {100,50,20}
		// and 60, insertAt goes 2, then 1, then stops at 100.
		for ( i = insertAt; i > 0; i-- )
			if (descending ? scores[i - 1] < score : scores[i - 1] > score)
				insertAt = i - 1;
			else
				break;
			
		// A score that beats nothing, including one equal to the last entry, is not inserted. An
		// equal score always lands below existing equals.
		if ( insertAt == entryCount ) return -1;
	
		// Shifting from the bottom drops the last entry and opens the slot, giving {100,60,50} in
		// the example.
		for ( i = entryCount - 1; i > insertAt; i-- ) {
			scores[i] = scores[i - 1];
			names[i] = names[i - 1];
		}
		
		scores[insertAt] = score;
		names[insertAt] = name;
		
		return insertAt;
	}
	
	public final boolean qualifies ( long score ) {
		// A strict comparison with the last row, so a tie does not qualify, which agrees with
		// insertScore.
		return descending ? score > scores[ entryCount - 1] : score < scores[ entryCount - 1 ];
	}
	
	/**
	 * The url is resolved against the applet code base, and each of entryCount lines reads
	 * "score,name". Any exception counts as a failed attempt and closes the stream; rows read before
	 * the failure stay overwritten.
	 */
	public final boolean loadFromUrl ( String url ) {
		boolean loaded = false;
		String elementString;
	    for ( int attempts = 5; attempts > 0; attempts-- )
	      try ( InputStream is = new URL(game.applet.getCodeBase(), url).openStream() ) {
			DataInputStream dis = new DataInputStream(is);
		    for ( int i = 0; i < entryCount; i++ ) {
				elementString = dis.readLine();
		       	scores[i] = game.getLongParam ( elementString, ",", 0 );
		        names[i] = game.decodeText(game.getParamToken ( elementString, ",", 1 ));
		    }
		    dis.close();
		    is.close();
	        // Zeroing attempts ends the retry loop after the first full read. A failure lets up to
	        // five attempts run.
	        attempts = 0;
	        loaded = true;
	      } catch (Exception e) { }
	    // After five failures the rows are reset from the initial string, when it parses.
	    if ( !loaded ) loadScores();
	    return loaded;
	}
	
	public final void drawEditor(Graphics g, int width, int height) {
		prepareFont();
		// Centres the title lines plus the name row vertically. Height 200, 3 titles, rowHeight
		// 16, gap 4 gives (200 - 76) / 2 = 62.
		int top = height - ((subtitleLines + 1) * rowHeight + subtitleLines * gap);
		top /= 2;
		for (int i = 0; i < subtitleLines; i++)
			drawCentered(g, titleLabels[i], 0, top + (rowHeight + gap) * i, width);
		int textWidth = game.getTextWidth ( playerName );
		int x = 0;
		if (editing) {
			String shortString = playerName;
			if (highlightRow > 0)
				while (textWidth > highlightRow) {
					shortString = shortString.substring(1);
					textWidth = game.getTextWidth(shortString);
				}
			x = drawCentered(g, shortString, 0, top + (rowHeight + gap) * subtitleLines, width);
		} else
			x = drawCentered(g, playerName, 0, top + (rowHeight + gap) * subtitleLines, width);
		
		// The cursor is drawn just right of the shown text, using the trimmed width when editing.
		if (cursorVisible)
			g.drawString("_", x + textWidth, top + (rowHeight + gap) * subtitleLines + game.getAscent());

        // Toggling on every draw makes the cursor blink at the drawing rate.
        cursorVisible = !cursorVisible;

	}

	public final void drawTable(Graphics g, int width, int height) {
		int[] sizes = measure();
		int left = (width - sizes[0]) / 2, top = (height - sizes[1]) / 2;
		// Once setPosition is called, the given point becomes the table's centre instead of the
		// centre of the area.
		if (position != null){
			left = position.x - sizes[0]/2;
			top = position.y - sizes[1]/2;
		}
		int middleStart = left + rankWidth + margin;
		int rightStart = middleStart + margin + scoreWidth;
		drawCentered(g, columnHeaders[0], left, top, rankWidth);
		drawCentered(g, columnHeaders[1], middleStart, top, scoreWidth);
		drawCentered(g, columnHeaders[2], rightStart, top, nameWidth);
		for (int i = 0; i < entryCount; i++) {
			// Entry rows start one header row and one gap below top.
			int rowY = top + rowHeight + gap + i * (rowHeight + gap);
			drawCentered(g, new StringBuffer().append(i + 1).append(".").toString(), 
			    left, rowY, rankWidth);
			drawCentered(g, String.valueOf(scores[i]), middleStart, rowY, scoreWidth);
			drawCentered(g, names[i], rightStart, rowY, nameWidth);
		}
	}
	
	public final void saveScore ( int rank, String host, String perl, String filepath ) {
	
		host = game.resolveHost(host);
		
		// fall back to the HI_PERLPATH parameter
		if ( game.isEmpty(perl) ) perl = game.getParameter("HI_PERLPATH");
		
		// fall back to the HI_SCOREFILEPATH parameter
		if ( game.isEmpty( filepath ) ) filepath = game.getParameter("HI_SCOREFILEPATH");
		
		// Nothing is sent without a script path, even when it is missing from both the argument
		// and the parameter.
		if ( game.isEmpty(perl) ) return;
		
		// The query is "script?file,score,desc|asc,encodedName". rank must index an existing row.
		game.pingHost ( host, perl+"?"+filepath+","+scores[rank]+","+(descending?"desc":"asc")+","+game.encodeText(names[rank]));
		
    }
	
	public final void setColumnHeaders(String headers) {
		try {
			int tokenCount = game.countTokens2(headers, "|");
			columnHeaders = new String[tokenCount];
			for (int i = 0; i < tokenCount; i++)
				columnHeaders[i] = game.getParamToken(headers, "|", i);
		} catch (Exception e) { setColumnHeaders(headerText); }
	}
	
	public final void setEditing(boolean what) { editing = what; }
		
	private final void prepareFont() {
		game.setUiFontSize(fontSize);
		game.setUiColor(textColor);
		game.setUiFontStyle(fontStyle);
		// rowHeight is taken after the font is set, so it matches the size and style just applied.
		rowHeight = game.getLineHeight();
	}
	
	public final void setTitles(String titles) {
		try {
			subtitleLines = game.countTokens2(titles, "|");
			titleLabels = new String[subtitleLines];
			for (int i = 0; i < subtitleLines; i++)
				titleLabels[i] = game.getParamToken(titles, "|", i);
		} catch (Exception e) { setTitles(congratsMessage); }
	}

	public final void setHighlightRow(int index) { highlightRow = index; }

	public final void setCursor(int newCursorIndex) { cursor = newCursorIndex;	}

	public final void setPosition(int x, int y) { position = new Point( x, y ); }

	public final void clearData() { scores = null; names = null; }
	
}
