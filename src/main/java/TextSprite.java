/*
 * Turns a comma-separated token list into glyph image indices looked up by name through the owner,
 * using the prefix plus each token. Positions can come from the list or be computed by layout,
 * which centres the row on a point. setText builds a one-character-per-token list from upper-cased
 * text and reparses it.
 */
import java.util.StringTokenizer;

public class TextSprite {

	public  int[] glyphIndices;
	public  int[] xPositions;
	public  int[] yPositions;
	public  boolean[] spaces;
	public  boolean hasPositions;
	private GfxEngine owner;
	private String prefix;
	public  int charCount;

	public TextSprite () { }

	public TextSprite ( GfxEngine owner, String prefix, String spriteString, boolean withPositions ) {
		this.owner = owner;
		this.prefix = prefix;
		parse(spriteString, withPositions);
    }

	/**
	 * With positions, tokens come as name,x,y triples, so "A,10,20,B,30,20" gives two glyphs and
	 * leftover tokens are ignored. Without it, each token is one glyph.
	 */
	private final void parse(String spriteString, boolean withPositions) {
		clear();
		StringTokenizer tok = new StringTokenizer(spriteString, ",");
		// With positions, a partial triple at the end is dropped by the integer division.
		this.charCount = (withPositions ? tok.countTokens() / 3 : tok.countTokens());
		this.hasPositions = withPositions;
		glyphIndices = new int[charCount];
		spaces = new boolean[charCount];
		if (withPositions) {
			xPositions = new int[charCount];
			yPositions = new int[charCount];
		}
		for (int i = 0; i < charCount; i++) {
			String current = tok.nextToken();
			// The token "null" looks up the bare prefix.
			glyphIndices[i] = owner.findGfx(new StringBuffer().append(prefix).append(current.equals("null") ? "" : current).toString());
			spaces[i] = current.equals(" ");
			if (withPositions) {
				xPositions[i] = Integer.parseInt(tok.nextToken());
				yPositions[i] = Integer.parseInt(tok.nextToken());
			}
		}
	}
	
	public final void layout(int xStart, int yAt) {
		int x;
		x = 0;
		// The row is centred vertically on yAt using only the first glyph's height, so at least
		// one glyph is required.
		int y = yAt - owner.imageHeights[glyphIndices[0]] / 2;
		for (int i = 0; i < charCount; i++)
			x += owner.imageWidths[glyphIndices[i]];
		int textWidth = x;
		// With widths 10 and 12 and xStart 100, the total is 22, so the glyphs sit at 89 and 99.
		x = xStart - textWidth / 2;
		xPositions = new int[charCount];
		yPositions = new int[charCount];
		for (int i = 0; i < charCount; i++) {
			xPositions[i] = x;
			yPositions[i] = y;
			x += owner.imageWidths[glyphIndices[i]];
		}
	}

	public final void clear () {
		glyphIndices = null;
		xPositions = null;
	    yPositions = null;
	    spaces = null;
	}

    public final void setText ( String myText ) {
    	String newSprite = "";
    	myText = myText.toUpperCase();
    	for (int i = 0; i < myText.length(); i++) {
    		// A comma in the text becomes a delimiter, and StringTokenizer merges adjacent
    		// delimiters, so commas yield no glyph. A space stays a token and is marked in spaces.
    		newSprite = newSprite + myText.substring(i, i+1);
    		if (i < myText.length()-1) newSprite += ",";
    	}
    	clear();
    	parse(newSprite,false);
    }

}
