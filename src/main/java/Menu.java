import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The widget of dialogs, engine menus and views: a column of items (options, text blocks,
 * separators, selectors and option lists), a cursor over the selectable ones and two soft keys.
 * Its statics keep the level progress.
 */
public final class Menu {
	public static byte[] levelStates = new byte[10];
	public static byte[] levelScores = new byte[10];
	public static final int groupSize = 10;
	public static int[] levelTypes = {0, 0, 0, 0, 0, 2, 0, 0, 0, 0};
	public static TextStyle font;
	public static boolean silent;

	private static GameScreen screen;
	private static int stage;

	// item types
	private static final int OPTION = 0, TEXT = 1, SEPARATOR = 2, SELECTOR = 3, LIST = 4;

	// pixels on each side between the padding and the text: room for the cursor bar
	private static final int MARGIN = 4;
	private static final int BAR_COLOR = 0xFFCC33;
	private static final int BADGE_COLOR = 0xFFCC00;

	private Vector items = new Vector();
	private int kind, rows, pad, style;
	private TextStyle cursorStyle, optionStyle, labelStyle;
	private int[] softKeys = new int[2];
	private int cursor = -1;
	private boolean focus = true;
	private int[] pending;
	private int scroll;
	private int x, y, width, height;

	private static final class Item {
		int id, type, target, value, start, end, step, height;
		String text;
		String[] list;
		TextStyle style;
		int[] times;
		// the wrapped lines, kept while the shown text, wrap width and style stay the same
		String[] lines;
		String shown;
		int wrap = -1;
		TextStyle wrapStyle;
	}

	public Menu() {
		cursorStyle = font;
		optionStyle = font;
		labelStyle = font;
	}

	public static void setScreen(GameScreen s) {
		screen = s;
	}

	public static void unlockLevel(int level) {
		if (level >= 0 && level < levelStates.length) {
			levelStates[level] = 1;
		}
	}

	public static void unlockNext() {
		for (int i = 0; i < levelStates.length; i++) {
			if (levelStates[i] == 0) {
				levelStates[i] = 1;
				return;
			}
		}
	}

	public static void setFlagsAll(int v) {
		for (int i = 0; i < levelStates.length; i++) {
			levelStates[i] = (byte) v;
		}

		levelStates[0] = 1;
	}

	/**
	 * Stores a new best percent; true when the best rose.
	 */
	public static boolean isNewBest(int level, int percent) {
		if (level < 0 || level >= levelScores.length || percent <= levelScores[level]) {
			return false;
		}

		levelScores[level] = (byte) (percent > 100 ? 100 : percent);
		return true;
	}

	/**
	 * Five discs side by side from x, each width px, bottoms at y; disc i is filled when the best
	 * percent of the level reaches (i + 1) * 20, else outlined.
	 */
	public static void drawLevelBadge(Graphics g, int x, int y, int width, int level) {
		int size = width > 3 ? width - 2 : width;
		int score = level >= 0 && level < levelScores.length ? levelScores[level] : 0;

		for (int i = 0; i < 5 && size > 0; i++) {
			int mx = x + i * width + (width - size >> 1);

			if (score >= (i + 1) * 20) {
				g.setColor(BADGE_COLOR);
				g.fillArc(mx, y - size, size, size, 0, 360);
			}

			g.setColor(0);
			g.drawArc(mx, y - size, size - 1, size - 1, 0, 360);
		}
	}

	/**
	 * The current level, held between 0 and the highest open level.
	 */
	public static void setStage(int level) {
		int top = 0;

		for (int i = 0; i < levelStates.length; i++) {
			if (levelStates[i] != 0) {
				top = i;
			}
		}

		stage = level < 0 ? 0 : level > top ? top : level;
	}

	public static int getStage() {
		return stage;
	}

	public final void init(int kind, int rows, int pad) {
		clear();
		this.kind = kind;
		this.rows = rows;
		this.pad = pad;
	}

	public final int getKind() {
		return kind;
	}

	public final void clear() {
		items.removeAllElements();
		softKeys[0] = 0;
		softKeys[1] = 0;
		cursor = -1;
		pending = null;
		scroll = 0;
	}

	/**
	 * An option or text block; one with the id of an earlier one takes its place.
	 */
	public final void addOption(int id, int kind, String text, Image[] images, int target) {
		Item it = find(id, false);

		if (it != null && (it.type == OPTION || it.type == TEXT)) {
			it.type = kind == 0 ? OPTION : TEXT;
			it.text = text;
			it.target = target;
		} else {
			add(id, kind == 0 ? OPTION : TEXT, text, target, 0, 0, 0);
		}
	}

	public final void addSpriteOption(int id, int kind, String text, Sprite sprite, int target) {
		addOption(id, kind, text, null, target);
	}

	public final void addLabel(String text, Sprite sprite, int id) {
		add(id, TEXT, text, -1, 0, 0, 0);
	}

	public final void addLabelImage(String text, Image img, int id) {
		add(id, TEXT, text, -1, 0, 0, 0);
	}

	public final void addSeparator(int height) {
		add(0, SEPARATOR, null, -1, 0, 0, 0).height = height < 0 ? 0 : height;
	}

	public final void addSelector(int id, String text, Image[] parts, int start, int end, int step) {
		add(id, SELECTOR, text, -1, start, end, step == 0 ? 1 : Math.abs(step));
	}

	public final void addSpriteSelector(int id, String text, Sprite sprite, int start, int end, int step) {
		addSelector(id, text, null, start, end, step);
	}

	public final void addOptionList(int id, String text, Image[] icons, String[] items, Image[] left, int target) {
		add(id, LIST, text, target, 0, items == null || items.length == 0 ? 0 : items.length - 1, 1).list = items;
	}

	public final void addSpriteOptionList(int id, String text, Sprite icon, String[] items, Sprite left, int target) {
		addOptionList(id, text, null, items, null, target);
	}

	public final void addItem(int command, int side) {
		if (side == 0 || side == 1) {
			softKeys[side] = command;
		}
	}

	public final void show() {
		Platform.setSoftKey(softKeys[0], 0);
		Platform.setSoftKey(softKeys[1], 1);
	}

	public final int getValue(int itemId) {
		Item it = find(itemId, true);
		return it == null ? 0 : it.value;
	}

	public final void setValue(int itemId, int v) {
		Item it = find(itemId, true);

		if (it != null) {
			it.value = clamp(it, v);
		}
	}

	/**
	 * The item draws with that style; null gives it back the menu's styles.
	 */
	public final void setStyle(int itemId, TextStyle style) {
		Item it = find(itemId, false);

		if (it != null) {
			it.style = style;
		}
	}

	/**
	 * Frame times of an animated highlight: kept only, the art is blank.
	 */
	public final void setTimes(int itemId, int[] times) {
		Item it = find(itemId, false);

		if (it != null) {
			it.times = times;
		}
	}

	/**
	 * a: the item under the cursor, b: options, selectors and lists, c: labels and text blocks;
	 * null keeps a style.
	 */
	public final void setStyles(TextStyle a, TextStyle b, TextStyle c) {
		cursorStyle = a != null ? a : cursorStyle;
		optionStyle = b != null ? b : optionStyle;
		labelStyle = c != null ? c : labelStyle;
	}

	/**
	 * 4 and 5 are full-screen lists, painted over white; 2 paints no background.
	 */
	public final void setStyle(int n) {
		style = n;
	}

	public final int getStyle() {
		return style;
	}

	/**
	 * The ordinal of the cursor among the selectable items (0 when there is none).
	 */
	public final int getCursor() {
		return cursor < 0 ? 0 : cursor;
	}

	public final void select(int ordinal) {
		if (cursor >= 0 && ordinal >= 0 && ordinal < count()) {
			cursor = ordinal;

			if (!focusable(selectable(cursor))) {
				move(1);
			}
		}
	}

	public final void setFocus(boolean focus) {
		this.focus = focus;
	}

	/**
	 * Flags 0 a key press, 3 a soft key (key is then the command); releases are ignored.
	 */
	public final void onKey(int key, int flags) {
		if (flags == 3) {
			pending = new int[]{currentId(), key};
		} else if (flags == 0) {
			switch (Platform.getKeyAction(key)) {
				case 50:
				case 56:
					int dir = Platform.getKeyAction(key) == 50 ? -1 : 1;

					if (cursor >= 0) {
						move(dir);
					} else {
						scroll = Math.max(0, Math.min(scroll + dir * resolve(labelStyle).getHeight(), contentHeight(width) - height));
					}

					break;
				case 52:
				case 54:
					Item it = cursor < 0 ? null : selectable(cursor);

					if (it != null && it.type != OPTION) {
						it.value = clamp(it, it.value + (Platform.getKeyAction(key) == 52 ? -it.step : it.step));
					}

					break;
				case 53:
					pending = new int[]{currentId(), softKeys[0]};
					break;
				default:
					break;
			}
		}
	}

	public final int[] update(int delta) {
		int[] result = pending;
		pending = null;
		return result;
	}

	public final int measure() {
		return contentHeight(width);
	}

	/**
	 * The width of the widest unwrapped line plus padding, at most maxWidth.
	 */
	public final int fitWidth(int maxWidth) {
		int widest = 0;

		for (int i = 0; i < items.size(); i++) {
			Item it = (Item) items.elementAt(i);
			TextStyle st = baseStyle(it);
			widest = Math.max(widest, widest(display(it, it.value), st));

			if (it.type == SELECTOR) {
				widest = Math.max(widest, Math.max(widest(display(it, it.start), st), widest(display(it, it.end), st)));
			}

			for (int j = 0; it.type == LIST && it.list != null && j < it.list.length; j++) {
				widest = Math.max(widest, widest(display(it, j), st));
			}
		}

		widest += (pad + MARGIN) << 1;
		return widest > maxWidth ? maxWidth : widest;
	}

	public final int fitHeight(int width, int maxHeight) {
		int h = contentHeight(width);
		return h > maxHeight ? maxHeight : h;
	}

	public final void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final void paint(Graphics g) {
		paint(g, x, y);
	}

	/**
	 * Items top-down, each line centred; content shorter than the box is centred vertically,
	 * taller content scrolls (keeping the cursor in view). Styles 4 and 5 fill the box white
	 * first; a kind 1 menu in any other style but 2 draws a white box with a black frame.
	 */
	public final void paint(Graphics g, int px, int py) {
		int w = width;
		int h = height;

		if (w <= 0 || h <= 0) {
			return;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(px, py, w, h);

		if (style == 4 || style == 5 || kind == 1 && style != 2) {
			g.setColor(0xFFFFFF);
			g.fillRect(px, py, w, h);

			if (style != 4 && style != 5) {
				g.setColor(0);
				g.drawRect(px, py, w - 1, h - 1);
			}
		}

		int avail = w - ((pad + MARGIN) << 1);
		int content = contentHeight(w);
		int iy = py + pad + (content <= h ? h - content >> 1 : -reveal(avail, content));
		int ordinal = 0;

		for (int i = 0; i < items.size(); i++) {
			Item it = (Item) items.elementAt(i);
			boolean under = selectable(it) && ordinal++ == cursor && focus;
			int ih = itemHeight(it, avail);

			if (ih == 0) {
				continue;
			}

			if (it.type != SEPARATOR && iy + ih > py && iy < py + h) {
				if (under) {
					g.setColor(BAR_COLOR);
					g.fillRect(px + 1, iy - 1, w - 2, ih + 2);
				}

				TextStyle st = it.style != null ? it.style : under ? resolve(cursorStyle) : baseStyle(it);
				String[] lines = lines(it, avail);
				int lh = lineHeight(it);

				for (int l = 0; l < lines.length; l++) {
					st.drawText(g, lines[l], px + (w >> 1), iy + l * lh, Graphics.TOP | Graphics.HCENTER);
				}
			}

			iy += ih + pad;
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	private Item add(int id, int type, String text, int target, int start, int end, int step) {
		Item it = new Item();
		it.id = id;
		it.type = type;
		it.text = text;
		it.target = target;
		it.start = start;
		it.end = end;
		it.step = step;
		it.value = start;
		items.addElement(it);

		if (cursor < 0 && focusable(it)) {
			cursor = count() - 1;
		}

		return it;
	}

	/**
	 * The first selector or list with that id, or else the last item added with it.
	 */
	private Item find(int id, boolean valued) {
		for (int i = valued ? 0 : items.size() - 1; i >= 0 && i < items.size(); i += valued ? 1 : -1) {
			Item it = (Item) items.elementAt(i);

			if (it.id == id && (valued ? it.type == SELECTOR || it.type == LIST : it.type != SEPARATOR)) {
				return it;
			}
		}

		return null;
	}

	private static boolean selectable(Item it) {
		return it.type == OPTION || it.type == SELECTOR || it.type == LIST;
	}

	/**
	 * Selectable and shown: an option without text keeps its ordinal but the cursor skips it.
	 */
	private static boolean focusable(Item it) {
		return it != null && selectable(it) && (it.type != OPTION || it.text != null);
	}

	private int count() {
		int n = 0;

		for (int i = 0; i < items.size(); i++) {
			n += selectable((Item) items.elementAt(i)) ? 1 : 0;
		}

		return n;
	}

	private Item selectable(int ordinal) {
		for (int i = 0, n = 0; i < items.size(); i++) {
			Item it = (Item) items.elementAt(i);

			if (selectable(it) && n++ == ordinal) {
				return it;
			}
		}

		return null;
	}

	private void move(int dir) {
		int n = count();

		for (int k = 1, i = cursor; k <= n; k++) {
			i = (i + dir + n) % n;

			if (focusable(selectable(i))) {
				cursor = i;
				return;
			}
		}
	}

	private static int clamp(Item it, int v) {
		int lo = Math.min(it.start, it.end);
		int hi = Math.max(it.start, it.end);
		return v < lo ? lo : v > hi ? hi : v;
	}

	/**
	 * The item under the cursor, else the first text item, else 0.
	 */
	private int currentId() {
		Item it = cursor < 0 ? null : selectable(cursor);

		for (int i = 0; !focusable(it) && i < items.size(); i++) {
			if (((Item) items.elementAt(i)).type == TEXT) {
				return ((Item) items.elementAt(i)).id;
			}
		}

		return focusable(it) ? it.id : 0;
	}

	/**
	 * Scrolls so that the item under the cursor is in view, keeps the scroll in range and
	 * returns it.
	 */
	private int reveal(int avail, int content) {
		for (int i = 0, yy = pad, ordinal = 0; cursor >= 0 && i < items.size(); i++) {
			Item it = (Item) items.elementAt(i);
			int ih = itemHeight(it, avail);

			if (selectable(it) && ordinal++ == cursor) {
				if (yy - pad < scroll) {
					scroll = yy - pad;
				} else if (yy + ih + pad > scroll + height) {
					scroll = yy + ih + pad - height;
				}

				break;
			}

			yy += ih > 0 ? ih + pad : 0;
		}

		scroll = Math.max(0, Math.min(scroll, content - height));
		return scroll;
	}

	private int contentHeight(int w) {
		int avail = w - ((pad + MARGIN) << 1);
		int total = pad;

		for (int i = 0; i < items.size(); i++) {
			int ih = itemHeight((Item) items.elementAt(i), avail);
			total += ih > 0 ? ih + pad : 0;
		}

		return total;
	}

	private int itemHeight(Item it, int avail) {
		if (it.type == SEPARATOR) {
			return it.height;
		}

		String[] lines = lines(it, avail);
		return lines == null ? 0 : lines.length * lineHeight(it);
	}

	private int lineHeight(Item it) {
		if (it.style != null || !selectable(it)) {
			return baseStyle(it).getHeight();
		}

		return Math.max(resolve(cursorStyle).getHeight(), resolve(optionStyle).getHeight());
	}

	private TextStyle baseStyle(Item it) {
		return resolve(it.style != null ? it.style : selectable(it) ? optionStyle : labelStyle);
	}

	private static TextStyle resolve(TextStyle s) {
		return s != null ? s : font;
	}

	/**
	 * The text shown for a value: the item's text, or "text  < value >".
	 */
	private static String display(Item it, int v) {
		if (it.type != SELECTOR && it.type != LIST) {
			return it.text;
		}

		String shown = it.type == SELECTOR ? Integer.toString(v)
				: it.list != null && v >= 0 && v < it.list.length && it.list[v] != null ? it.list[v] : "";
		return (it.text == null ? "" : it.text + "  ") + "< " + shown + " >";
	}

	private String[] lines(Item it, int avail) {
		String s = display(it, it.value);
		TextStyle st = baseStyle(it);

		if (s != null && (it.lines == null || it.wrap != avail || it.wrapStyle != st || !s.equals(it.shown))) {
			Vector paras = paragraphs(s);
			Vector out = new Vector();

			for (int i = 0; i < paras.size(); i++) {
				wrap((String) paras.elementAt(i), st, avail, out);
			}

			it.lines = new String[out.size()];
			out.copyInto(it.lines);
			it.shown = s;
			it.wrap = avail;
			it.wrapStyle = st;
		}

		return s == null ? null : it.lines;
	}

	private static Vector paragraphs(String s) {
		Vector out = new Vector();
		int start = 0;

		for (int i = 0; s != null && i < s.length(); i++) {
			if (s.charAt(i) == '\n' || s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
				out.addElement(s.substring(start, i));
				i += s.charAt(i) == '\n' ? 0 : 1;
				start = i + 1;
			}
		}

		if (s != null) {
			out.addElement(s.substring(start));
		}

		return out;
	}

	private static int widest(String s, TextStyle st) {
		Vector paras = paragraphs(s);
		int w = 0;

		for (int i = 0; i < paras.size(); i++) {
			w = Math.max(w, st.getWidth((String) paras.elementAt(i)));
		}

		return w;
	}

	/**
	 * Wraps one paragraph by words into at least one line; a word wider than the line is broken
	 * between characters.
	 */
	private static void wrap(String para, TextStyle st, int avail, Vector out) {
		StringBuffer line = new StringBuffer();
		int before = out.size();

		for (int pos = 0; pos < para.length();) {
			int end = para.indexOf(' ', pos);
			end = end < 0 ? para.length() : end;

			if (end == pos) {
				pos++;
				continue;
			}

			String word = para.substring(pos, end);
			pos = end;

			if (line.length() > 0) {
				if (st.getWidth(line.toString() + " " + word) <= avail) {
					line.append(' ').append(word);
					continue;
				}

				out.addElement(line.toString());
				line.setLength(0);
			}

			while (word.length() > 1 && st.getWidth(word) > avail) {
				int k = 1;

				while (k + 1 < word.length() && st.getWidth(word.substring(0, k + 1)) <= avail) {
					k++;
				}

				out.addElement(word.substring(0, k));
				word = word.substring(k);
			}

			line.append(word);
		}

		if (line.length() > 0 || out.size() == before) {
			out.addElement(line.toString());
		}
	}
}
