/**
 * A drawable menu or layout element whose kind picks how it is painted and measured, and whose
 * valueType says what value holds: a label index, String, Sprite, nested Node, or an array entry
 * chosen by index. draw paints at the current translation, first an optional caption from labels.
 * It uses pad as the y offset and passes anchor to the text and image calls, restoring the
 * translation afterwards. measureHeight and getWidth follow matching kind and valueType cases for
 * layout, and kind 9 nests nodes in a row.
 */
public final class Node {
    /**
     * Reads the shared message array reference when the node is built; captionIndex, labelIndex
     * and int[] values index into it.
     */
    String[] labels = GameScreen2.messages;

    /**
     * Picks the branch in draw and the measures: 0, 1 and 3 are text-like, 4 a still image, 6 an
     * animated Sprite2, 9 a row of child nodes, 10 a horizontal line; other kinds draw only the
     * caption.
     */
    final byte kind;

    private boolean enabled = true;
    byte tag;
    /**
     * Selects the entry shown for valueTypes 5, 6 and 7, so it must stay inside that array.
     */
    short index;
    /**
     * Vertical offset of drawn content, 1 pixel by default.
     */
    short pad = 1;
    private short offset = 0;
    short captionIndex;
    /**
     * For kinds 0, 1 and 3 its type must match valueType (1 Node, 2 Sprite, 4 String, 5 Node[], 6
     * int[] of label indices, 7 String[]; 3 uses labelIndex instead); kinds 6, 9 and 10 cast it to
     * Sprite2, Node[] and int[] regardless.
     */
    Object value;
    int labelIndex;
    byte style;
    byte flags;
    byte focusStyle;
    byte extra = 0;
    byte valueType;

    public Node(int kind, int labelIndex) {
        this.kind = (byte) kind;
        this.labelIndex = labelIndex;
        this.valueType = 3;
        this.captionIndex = -1;

        setStyle(kind);
    }

    public Node(int kind, String value) {
        this.kind = (byte) kind;
        this.value = value;
        this.valueType = 4;
        this.captionIndex = -1;

        setStyle(kind);
    }

    public Node(int kind, Sprite value) {
        this.kind = (byte) kind;
        this.value = value;
        this.valueType = 2;
        this.captionIndex = -1;

        setStyle(kind);
    }

    /**
     * The kind argument is ignored: this node is kind 0 with text style 0, showing the label at
     * indices[index].
     */
    public Node(int kind, int[] value) {
        this.kind = 0;
        this.value = value;
        this.valueType = 6;
        this.captionIndex = -1;

        setStyle(0);
    }

    /**
     * Kinds 0 and 3 get text style 0 and every other kind style 3, which draw and the measures
     * pass to TextRenderer as the font.
     */
    private void setStyle(int kind) {
        int style = 0;
        switch (kind) {
            case 0:
            case 3:
                style = 0;
                break;
            case 6:
                style = 3;
                break;
            default:
                style = 3;
                break;
        }
        this.style = (byte) style;
    }

    public final void draw(Renderer renderer, int anchor) {
        int extraHeight = 0;
        // A caption takes one line of font 0 above the content; the translation shifts content
        // down by that height and is undone at the end of draw.
        if (this.captionIndex != -1) {
            extraHeight = TextRenderer.fontHeight(0);
            TextRenderer.drawText(0, labels[this.captionIndex], 0, this.pad, anchor);
            renderer.translate(0, extraHeight);
        }
        switch (this.kind) {
            case 0:
            case 3:
                if (this.valueType == 4) {
                    TextRenderer.drawText(this.style, (String) this.value, 0, this.pad, anchor);
                } else if (this.valueType == 3) {
                    TextRenderer.drawText(this.style, labels[this.labelIndex], 0, this.pad, anchor);
                } else if (this.valueType == 1) {
                    ((Node) this.value).draw(renderer, anchor);
                } else if (this.valueType == 2) {
                    renderer.drawImage((Sprite) this.value, 0, this.pad, anchor);
                } else if (this.valueType == 7) {
                    String[] names = (String[]) this.value;
                    TextRenderer.drawText(this.style, names[this.index], 0, this.pad, anchor);
                } else if (this.valueType == 5) {
                    ((Node[]) this.value)[this.index].draw(renderer, anchor);
                } else if (this.valueType == 6) {
                    int[] indices = (int[]) this.value;
                    TextRenderer.drawText(this.style, labels[indices[this.index]], 0, this.pad, anchor);
                }
                break;
            case 1: {
                String text;
                if (this.valueType == 4) {
                    text = (String) this.value;
                } else {
                    text = labels[this.labelIndex];
                }
                TextRenderer.drawText(this.style, text, 0, this.pad, anchor);
                break;
            }
            case 4:
                if (this.valueType == 2) {
                    renderer.drawImage((Sprite) this.value, 0, this.pad, anchor);
                }
                break;
            // The Sprite2 is drawn with the translation cleared and absolute coordinates instead,
            // then the translation is put back; subtracting getTop aligns the frame's top edge
            // with pad.
            case 6: {
                Sprite2 sprite = (Sprite2) this.value;
                int translateX = renderer.graphics.getTranslateX();
                int translateY = renderer.graphics.getTranslateY();
                renderer.translate(-translateX, -translateY);
                sprite.drawFrame(translateX, translateY + this.pad - sprite.getTop());
                renderer.translate(translateX, translateY);
                break;
            }
            // Children are drawn left to right, each moved right by the previous child's width,
            // then the x translation returns to where it was.
            case 9: {
                Node[] children = (Node[]) this.value;
                int translateX = renderer.graphics.getTranslateX();
                for (int idx = 0; idx < children.length; idx++) {
                    Node child;
                    (child = children[idx]).draw(renderer, anchor);
                    renderer.translate(child.getWidth(), 0);
                }
                renderer.translate(translateX - renderer.graphics.getTranslateX(), 0);
                break;
            }
            case 10: {
                int[] line = (int[]) this.value;
                renderer.setColor(line[1]);
                int startX = 0;
                int span = line[0];
                // line[0] is the length and line[1] the colour; anchor bit 8 makes the line end at
                // x 0 and bit 1 centres it, otherwise it starts at 0, e.g. length 40 centred runs
                // from -20 to 20.
                if ((anchor & 8) != 0) {
                    startX = 0 - span;
                } else if ((anchor & 1) != 0) {
                    startX = 0 - (span >> 1);
                }
                renderer.drawLine(startX, 0, startX + span, 0);
                break;
            }
        }
        if (this.kind == 0 && (this.valueType == 1 || this.valueType == 5)) {
            renderer.translate(0, -extraHeight);
            return;
        }
        renderer.translate(0, -extraHeight);
    }

    /**
     * Only enabled nodes of kinds 0, 3 and 9 report true.
     */
    public final boolean isInteractive() {
        if (this.enabled && (this.kind == 3 || this.kind == 0 || this.kind == 9)) {
            return true;
        }
        return false;
    }

    /**
     * Height includes the caption line, e.g. a captioned text node is font 0's height plus its own
     * style's height.
     */
    public final int measureHeight() {
        int height = 0;
        if (this.captionIndex != -1) {
            height = TextRenderer.fontHeight(0);
        }
        switch (this.kind) {
            case 0:
            case 1:
            case 3:
                if (this.valueType == 1) {
                    return height + ((Node) this.value).measureHeight();
                }
                if (this.valueType == 5) {
                    return height + ((Node[]) this.value)[this.index].measureHeight();
                }
                if (this.valueType == 2) {
                    Sprite sprite = (Sprite) this.value;
                    return height + sprite.image.getHeight();
                }
                return height + TextRenderer.fontHeight(this.style);
            case 4:
                if (this.valueType == 2) {
                    Sprite sprite = (Sprite) this.value;
                    return height + sprite.image.getHeight();
                }
                // any other value is measured as an animated sprite
            case 6: {
                Sprite2 sprite;
                return height + ((sprite = (Sprite2) this.value).getBottom() - sprite.getTop());
            }
            // A row is as tall as its tallest child plus any caption.
            case 9: {
                int maxHeight = 0;
                Node[] children = (Node[]) this.value;
                for (int idx = 0; idx < children.length; idx++) {
                    int childHeight;
                    if ((childHeight = children[idx].measureHeight()) > maxHeight) {
                        maxHeight = childHeight;
                    }
                }
                return height + maxHeight;
            }
            // A line is one pixel tall; its caption is not counted here.
            case 10:
                return 1;
        }
        return height;
    }

    /**
     * Width leaves out the caption; kind 6, other kinds and unmatched valueTypes give 0.
     */
    public final int getWidth() {
        int width = 0;
        switch (this.kind) {
            case 0:
            case 1:
            case 3:
                if (this.valueType == 4) {
                    width = TextRenderer.textWidth(this.style, (String) this.value);
                } else if (this.valueType == 7) {
                    String[] names = (String[]) this.value;
                    width = TextRenderer.textWidth(this.style, names[this.index]);
                } else if (this.valueType == 1) {
                    width = ((Node) this.value).getWidth();
                } else if (this.valueType == 5) {
                    width = ((Node[]) this.value)[this.index].getWidth();
                } else if (this.valueType == 3) {
                    width = TextRenderer.textWidth(this.style, labels[this.labelIndex]);
                } else if (this.valueType == 6) {
                    int[] indices = (int[]) this.value;
                    width = TextRenderer.textWidth(this.style, labels[indices[this.index]]);
                }
                break;
            case 4:
                if (this.valueType == 2) {
                    Sprite sprite = (Sprite) this.value;
                    width = 0 + sprite.image.getWidth();
                }
                break;
            // A row is as wide as its children side by side, matching the steps draw takes.
            case 9: {
                Node[] children = (Node[]) this.value;
                for (int idx = 0; idx < children.length; idx++) {
                    width += children[idx].getWidth();
                }
                break;
            }
            case 10: {
                width = ((int[]) this.value)[0];
                break;
            }
        }
        return width;
    }
}
