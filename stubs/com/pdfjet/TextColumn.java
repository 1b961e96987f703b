// Stand-in for pdfjet's TextColumn (absent from com.hynnet:pdfjet:5.75): paragraphs word-wrapped to a width and drawn with 5.75's TextLine and Font.
package com.pdfjet;

import java.util.ArrayList;
import java.util.List;

public class TextColumn implements Drawable {
    private final List<Paragraph> paragraphs = new ArrayList<>();
    private float x;
    private float y;
    private float w;
    private float spaceBetweenLines = 1f;
    private float spaceBetweenParagraphs = 2f;

    public void setSpaceBetweenLines(float spaceBetweenLines) {
        this.spaceBetweenLines = spaceBetweenLines;
    }

    public void setSpaceBetweenParagraphs(float spaceBetweenParagraphs) {
        this.spaceBetweenParagraphs = spaceBetweenParagraphs;
    }

    public void addParagraph(Paragraph paragraph) {
        paragraphs.add(paragraph);
    }

    public void setWidth(float width) {
        this.w = width;
    }

    public void setPosition(double x, double y) {
        setLocation((float) x, (float) y);
    }

    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** The column's width and the height its lines take. */
    public Dimension getSize() throws Exception {
        return new Dimension(w, drawOn(null)[1] - y);
    }

    /**
     * Draws each paragraph from the top-left corner down: its text lines split at '\n' and wrapped at spaces to the
     * width, placed by the paragraph's alignment. With a null page it only measures. Returns {right edge, bottom}.
     */
    @Override
    public float[] drawOn(Page page) throws Exception {
        float top = y;
        float bottom = y;
        for (Paragraph paragraph : paragraphs) {
            for (TextLine textLine : paragraph.list) {
                Font font = textLine.getFont();
                for (String line : wrap(font, textLine.getText())) {
                    float free = w - font.stringWidth(line);
                    float left = paragraph.alignment == Align.CENTER ? x + free / 2 : paragraph.alignment == Align.RIGHT ? x + free : x;
                    if (page != null) {
                        new TextLine(font, line).setColor(textLine.getColor()).setLocation(left, top + font.getAscent()).drawOn(page);
                    }
                    bottom = top + font.getBodyHeight();
                    top = bottom + spaceBetweenLines;
                }
            }
            top += spaceBetweenParagraphs;
        }
        return new float[] {x + w, bottom};
    }

    private List<String> wrap(Font font, String text) {
        List<String> lines = new ArrayList<>();
        for (String hardLine : (text == null ? "" : text).split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : hardLine.split(" ")) {
                if (line.length() > 0 && font.stringWidth(line + " " + word) > w) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                line.append(line.length() > 0 ? " " : "").append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
