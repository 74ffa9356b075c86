/*
 * Holds a list of Node items shown one window at a time, with a focused item and optional left and
 * right command nodes labelled in the bottom screen corners. layout must run after items are
 * added: it resets the window to the top and picks the focus. handleKey either moves focus through
 * scroll or resolves the key to a node, which goes to the listener; a kind-3 node also opens the
 * panel it holds. paint draws labels, scroll arrows and the window's items.
 */
import java.util.Vector;

public final class TextPanel {
	public GameScreen2 listener;
	public Node leftCommand;
	public Node rightCommand;

	private String leftLabel;
	private String rightLabel;
	private Sprite leftIcon;

	public int anchor = 17;
	public int offsetX = 0;
	public int offsetY = 0;

	Vector items = new Vector();
	public Node focusedItem;
	public int focusIndex = -1;

	private int firstVisible;
	private int visibleCount = -1;

	public int width, height;
	public int maxHeight = -1;
	public int style;

	private static char[] wordBreaks = new char[] {
			'\n', ' ', ',' , '?', '-' , ':', ';', '/', '!'};

	public TextPanel(int w, int h) {
		width = w;
		height = h;
	}

	public final Node addItem(Node node) {
		node.index = (short) items.size();
		items.addElement(node);
		return node;
	}

	/**
	 * An empty string adds one blank line so the gap keeps its height. Otherwise each
	 * newline-separated segment is wrapped to the panel width in font 3, so "a\n\nb" gives three
	 * line nodes with an empty middle one, and a trailing newline adds none.
	 */
	public final void appendText(String text) {
		if (text.length() == 0) {
			Node blank = new Node(1, " ");
			blank.style = 0x03;
			blank.pad = 3;
			items.addElement(blank);
			return;
		}

		int lineStart = 0;
		int lineEnd = text.indexOf("\n");
		if (lineEnd < 0) {
			lineEnd = text.length();
		}

		while (lineStart < text.length()) {
			String segment = text.substring(lineStart, lineEnd);
			String[] lines = wrapText(segment, width, 3);

			for (int i = 0; i < lines.length; i++) {
				Node line = new Node(1, lines[i]);
				line.style = 0x03;
				line.pad = 3;
				items.addElement(line);
			}

			lineStart = lineEnd + 1;
			lineEnd = text.indexOf("\n", lineStart);
			if (lineEnd < 0) {
				lineEnd = text.length();
			}
		}
	}

	public final void layout() {
		firstVisible = 0;
		focusIndex = -1;

		int total = items.size();
		for (int i = 0; i < total; i++) {
			Node node = (Node) items.elementAt(i);
			if (node.kind == 0) {
				node.style = 0;
			}
		}

		computeVisibleCount();
		int limit = Math.min(visibleCount, items.size());

		// focus the first interactive item on the visible page
		while (++focusIndex < limit) {
			Node node = (Node) items.elementAt(focusIndex);
			if (node.isInteractive()) {
				break;
			}
		}

		// If no item on the page is interactive, focus goes to the last visible item: with three
		// visible the loop ends at 3 and focus becomes 2. With none visible it becomes -1.
		if (focusIndex == limit) {
			focusIndex = limit - 1;
		}
		if (focusIndex >= 0) {
			focusedItem = (Node) items.elementAt(focusIndex);
		}

		updateLabels();
	}

	/**
	 * Items from firstVisible are fitted into maxHeight when that is positive, else into height,
	 * counting each earlier item's pad. With height 40 and items 10 high with pad 3, they end at
	 * 10, 23, 36 and 49, so three fit.
	 */
	private void computeVisibleCount() {
		int availH = height;
		if (maxHeight > 0) {
			availH = maxHeight;
		}

		int usedH = 0;
		int total = items.size();
		int idx = firstVisible;
		if (!items.isEmpty()) {
			while (idx < total) {
				Node node = (Node) items.elementAt(idx);
				int nodeH = node.measureHeight() + usedH;
				if (nodeH > availH) {
					break;
				}
				idx++;
				usedH = nodeH + node.pad;
			}
		}

		visibleCount = idx - firstVisible;
	}

	/**
	 * Up moves focus back to the nearest interactive item, stopping one row above the window, or
	 * at the list top when style bit 32 is set. If none is found, focus rests on that limit, so
	 * the window still moves by one. Down mirrors this below the window.
	 */
	private void scroll(boolean up) {
		if (items.isEmpty()) {
			return;
		}

		if (up) {
			int top = Math.max(0, firstVisible - 1);
			if ((style & 32) != 0) {
				top = 0;
			}

			while (focusIndex > top) {
				--focusIndex;
				Node node = (Node) items.elementAt(focusIndex);
				if (node.isInteractive()) {
					break;
				}
			}

			if (focusIndex < firstVisible) {
				firstVisible = focusIndex;
				computeVisibleCount();
			}
		} else {
			int lastVisible = firstVisible + visibleCount - 1;
			int bottom = Math.min(items.size() - 1, lastVisible + 1);
			if ((style & 32) != 0) {
				bottom = items.size() - 1;
			}

			while (focusIndex < bottom) {
				++focusIndex;
				Node node = (Node) items.elementAt(focusIndex);
				if (node.isInteractive()) {
					break;
				}
			}

			while (focusIndex > lastVisible) {
				firstVisible++;
				computeVisibleCount();
				lastVisible = firstVisible + visibleCount - 1;
			}
		}

		focusedItem = (Node) items.elementAt(focusIndex);
		updateLabels();
	}

	/**
	 * When something is focused and style bit 16384 is clear, the left label comes from a kind-4
	 * left command (message 19 plus its sprite) or a kind-1 one (its text). Failing those, a
	 * focused kind-0 item gives message 11 for value types 1, 3 and 4 and message 12 otherwise.
	 * Unset labels fall back to labelOf.
	 */
	public final void updateLabels() {
		leftLabel = null;
		rightLabel = null;
		leftIcon = null;

		if (focusedItem != null && (style & 16384) == 0) {
			if (leftCommand != null && leftCommand.kind == 4) {
				leftLabel = GameScreen2.messages[19];
				leftIcon = (Sprite) leftCommand.value;
			} else if (leftCommand != null && leftCommand.kind == 1) {
				leftLabel = (String) leftCommand.value;
			} else if (focusedItem.kind == 0) {
				if (focusedItem.valueType != 4
						&& focusedItem.valueType != 1
						&& focusedItem.valueType != 3) {
					leftLabel = GameScreen2.messages[12];
				} else {
					leftLabel = GameScreen2.messages[11];
				}
			}
		}

		if (leftLabel == null) {
			leftLabel = labelOf(leftCommand);
		}

		if (rightLabel == null) {
			rightLabel = labelOf(rightCommand);
		}
	}

	private static String labelOf(Node node) {
		if (node != null) {
			if (node.kind == 0) {
				if (node.valueType == 4) {
					return (String) node.value;
				} else if (node.valueType == 3) {
					return GameScreen2.messages[node.labelIndex];
				}
			} else if (node.kind == 3) {
				return GameScreen2.messages[node.labelIndex];
			}
		}
		return null;
	}

	/**
	 * Codes 18 and 9 scroll down and 17 and 3 scroll up. Otherwise a focused kind-0 item is
	 * selected by 16, 6, 19 or 20, or by 14 when style bit 0x4000 (16384) is clear. With no
	 * selection, 14, 16 and 6 fall back to the left command and 15 to the right one.
	 */
	public final void handleKey(int keyCode) {
		Node selectedNode = null;

		if (keyCode == 18 || keyCode == 9) {
			scroll(false);
		} else if (keyCode == 17 || keyCode == 3) {
			scroll(true);
		} else {
			boolean triggered = false;

			if (focusedItem != null && focusedItem.kind == 0) {
				triggered = keyCode == 16 | keyCode == 6 | keyCode == 19 | keyCode == 20 | (keyCode == 14 && (style & 0x4000) == 0);

				if (triggered) {
					selectedNode = focusedItem;
					if (focusedItem.kind == 0 && (focusedItem.valueType == 6
							|| focusedItem.valueType == 7
							|| focusedItem.valueType == 5)) {
						// cycle through the item's choices
						int len;
						// Value type 6 holds an int array, and types 5 and 7 hold an Object array.
						// The index wraps both ways, so with three choices code 19 at 0 gives 2,
						// and any other trigger at 2 gives 0.
						if (focusedItem.valueType == 6) {
							len = ((int[]) focusedItem.value).length;
						} else {
							len = ((Object[]) focusedItem.value).length;
						}

						if (keyCode == 19) {
							focusedItem.index--;
							if (focusedItem.index < 0) {
								focusedItem.index = (short) (len - 1);
							}
						} else {
							focusedItem.index++;
							if (focusedItem.index == len) {
								focusedItem.index = 0;
							}
						}
					} else if (keyCode == 19 || keyCode == 20) {
						// On items without choices, 19 and 20 select nothing, and since they match
						// no command key the press has no effect.
						selectedNode = null;
					}
				}
			}
		}

		if (selectedNode == null) {
			if (keyCode == 14 || keyCode == 16 || keyCode == 6) {
				if (leftCommand != null) {
					selectedNode = leftCommand;
				}
			}

			if (selectedNode == null && keyCode == 15) {
				if (rightCommand != null) {
					selectedNode = rightCommand;
				}
			}
		}

		if (selectedNode != null) {
			if (listener != null) {
				listener.onSelect(selectedNode, this);
			}

			if (selectedNode.kind == 3) {
				GameScreen2.instance.setCurrent((TextPanel) selectedNode.value);
			}
		}
	}

	public final void paint(Renderer r) {
		if (leftLabel != null || rightLabel != null) {
			// Subtracting the current translation pins the labels to the screen's bottom edges. A
			// label that Dialog.indexOfIcon finds is drawn as one of eight frames of sprite 22,
			// with the right one shifted left by one frame width.
			int leftX = -r.graphics.getTranslateX() + 1;
			int leftY = GameScreen2.height;
			int rightX = -r.graphics.getTranslateX()
					+ GameScreen2.width - 1;
			int rightY = GameScreen2.height;

			if (leftIcon != null) {
				r.drawImage(leftIcon, leftX, leftY, 0x24);
			} else if (leftLabel != null) {
				int frame = Dialog.indexOfIcon(leftLabel);
				if (frame != -1) {
					Dialog.drawSpriteFrame(GameScreen2.sprites[22], leftX,
							leftY - GameScreen2.spriteHeight(22),
							8, 1, frame, 0);
				} else {
					TextRenderer.drawText(3, leftLabel,
							leftX, leftY, 0x24);
				}
			}

			if (rightLabel != null) {
				int iconFrame = Dialog.indexOfIcon(rightLabel);
				if (iconFrame != -1) {
					int iconW = GameScreen2.spriteWidth(22) / 8;
					Dialog.drawSpriteFrame(GameScreen2.sprites[22],
							rightX - iconW, rightY
									- GameScreen2.spriteHeight(22),
							8, 1, iconFrame, 0);
				} else {
					TextRenderer.drawText(3, rightLabel, rightX, rightY, 0x28);
				}
			}
		}

		boolean canScrollDown = firstVisible + visibleCount < items.size();
		boolean canScrollUp = firstVisible > 0;
		GameScreen2.instance.drawScrollArrows(canScrollDown, canScrollUp);

		r.translate(offsetX, offsetY);

		int remaining = visibleCount;
		for (int i = firstVisible; i < items.size(); i++) {
			Node node = (Node) items.elementAt(i);
			// Style bit 2 gives every kind-0 and kind-9 item style 3; otherwise the focused one
			// takes its focusStyle and the rest take 0.
			if (node.kind == 0 || node.kind == 9) {
				if (i == focusIndex) {
					if ((style & 2) != 0) {
						node.style = 3;
					} else {
						node.style = node.focusStyle;
					}
				} else if ((style & 2) != 0) {
					node.style = 3;
				} else {
					node.style = 0;
				}
			}

			r.setClip(-r.graphics.getTranslateX(),
					-r.graphics.getTranslateY(),
					GameScreen2.width, GameScreen2.height);

			if (listener != null) {
				listener.drawItem(this, node, anchor);
			} else {
				node.draw(r, anchor);
			}

			r.translate(0, node.pad + node.measureHeight());
			remaining--;
			if (remaining == 0) {
				break;
			}
		}
	}

	// Splits text into lines no wider than maxWidth using the given font.
	public static String[] wrapText(String text, int maxWidth, int fontId) {
		if (maxWidth <= 0) {
			maxWidth = GameScreen2.width;
		}

		text = text.replace('|', '\n');
		int lineWidth = 0;
		int lineCount = 0;
		String line = "";
		String result = "";

		// Each pass cuts one word, ending at and keeping the earliest break character. The word is
		// measured trimmed, plus a space width if it had surrounding whitespace. The line goes
		// into result with a '\n' once the word would bring it to maxWidth, or once it already
		// holds a newline. With 6 px letters and a 4 px space, "ab cd" stays one line at width 30
		// (16 + 12 = 28) but splits into "ab" and "cd" at 25.
		while (text != null && text.length() > 0) {
			int wordEnd = text.length();

			for (int i = 0; i < wordBreaks.length; i++) {
				int pos = text.indexOf(wordBreaks[i]);
				if (pos < wordEnd && pos != -1) {
					wordEnd = pos;
				}
			}

			String word;
			if (wordEnd == text.length()) {
				word = text.substring(0, wordEnd);
				text = "";
			} else {
				word = text.substring(0, wordEnd + 1);
				text = text.substring(wordEnd + 1, text.length());
			}

			int wordWidth;
			if (word.length() <= 1) {
				wordWidth = TextRenderer.stringWidth(fontId, word);
			} else {
				wordWidth = TextRenderer.stringWidth(fontId, word.trim());
			}

			int spaceWidth = 0;
			if (word.trim().length() != word.length()) {
				spaceWidth = TextRenderer.charWidth(fontId, ' ');
			}

			if (lineWidth + wordWidth + spaceWidth >= maxWidth
					|| line.indexOf('\n') != -1) {
				int j = 0;
				if (wordWidth > maxWidth) {
					// the word alone is too wide: break it by characters
					while (j < word.length()) {
						int charW = TextRenderer.charWidth(fontId, word.charAt(j));
						if (lineWidth + charW < maxWidth) {
							lineWidth += charW;
							j++;
							continue;
						}

						// At the first overflowing character, all but the last fitting character
						// join the line and the line is flushed. This repeats until the remainder
						// fits, and the remainder then starts the next line.
						if (j > 1) {
							line += word.substring(0, j - 1);
							word = word.substring(j - 1, word.length());
							wordWidth = TextRenderer.stringWidth(fontId, word.trim());
						}

						if (wordWidth < maxWidth) {
							if (line.indexOf('\n') == 0) {
								lineCount++;
							}
							result += line;
							if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0) {
								result += '\n';
							}
							line = word;
							lineWidth = wordWidth + spaceWidth;
							lineCount++;
							break;
						}

						if (line.indexOf('\n') == 0) {
							lineCount++;
						}
						result += line;
						if (line.indexOf("\n") == -1 || line.indexOf('\n') == 0) {
							result += '\n';
						}
						line = "";
						lineCount++;
						lineWidth = 0;
						j = 0;
					}
				} else {
					if (line.length() > 0) {
						result += line;
						if (line.indexOf('\n') == -1 && word.indexOf('\n') != 0) {
							result += '\n';
							line += '\n';
						}

						if (word.indexOf('\n') != 0
								|| text.indexOf('\n') == 0 && word.indexOf('\n') == 0
								|| line.indexOf('\n') != -1) {
							if (word.indexOf('\n') != -1 && line.indexOf('\n') == -1) {
								lineCount--;
							}
							lineCount++;
						}
					}
					line = word;
					lineWidth = wordWidth + spaceWidth;
				}
			} else {
				line += word;
				lineWidth += wordWidth + spaceWidth;
			}

			if (text.length() == 0 && word.length() > 0) {
				result += line;
			}
		}

		// lineCount counts the breaks written into result, giving lineCount + 1 slots. Each piece
		// is trimmed, which drops break spaces, and splitting stops at the last newline.
		String[] lines = new String[lineCount + 1];
		int pos = 0;

		for (int i = 0; pos != -1 && i < lines.length; i++) {
			pos = result.indexOf("\n");
			String trimmed;
			if (pos == -1) {
				trimmed = result.substring(0, result.length());
			} else {
				trimmed = result.substring(0, pos);
			}

			lines[i] = trimmed.trim();

			if (pos >= result.length()) {
				break;
			}
			if (pos == -1) {
				break;
			}
			result = result.substring(pos + 1, result.length());
		}

		return lines;
	}
}
