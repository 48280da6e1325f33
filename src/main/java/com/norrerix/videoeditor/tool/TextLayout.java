/*
 * Wraps a string into lines no wider than maxWidth by measuring each character with its own Paint,
 * then draws a window of those lines starting at firstLine. layout() must run before draw(): it
 * sets the paint's size, white color and alignment, computes lineHeight and maxLines, and fills
 * lines. Before the first layout() call, lineCount is 0, so draw paints nothing.
 */
package com.norrerix.videoeditor.tool;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Vector;

public final class TextLayout {

    private Paint paint = null;
    private String text = "";
    private Vector lines = null;
    private float y = 0.0F;
    private int lineCount = 0;
    private int textSize = 0;
    private int firstLine = 0;
    private int maxHeight = 0;
    private int maxLines = 0;
    private int offset = 0;
    private float x = 0.0F;
    private int lineHeight = 0;
    private Paint.Align align;
    private double maxWidth = 0.0;
    private int alpha = 0;
    private int color = 0;

    public TextLayout(String str, float x, float y, double maxWidth, int textSize, Paint.Align align) {
        this.paint = new Paint();
        this.lines = new Vector();
        this.text = str;
        this.x = x;
        this.y = y;
        this.maxWidth = maxWidth;
        this.maxHeight = 80;
        this.offset = 0;
        this.color = 16711935;
        this.alpha = 255;
        this.textSize = textSize;
        this.align = align;
    }

    public final void draw(Canvas canvas) {
        // Draws lines firstLine through firstLine + maxLines, so up to maxLines + 1 lines; each
        // line's baseline is y plus lineHeight times its row.
        for (int z = 0; z + this.firstLine < this.lineCount && z <= this.maxLines; ++z) {
            String line = (String) this.lines.elementAt(z + this.firstLine);
            canvas.drawText(line, this.x, this.y + (this.lineHeight * z), this.paint);
        }
    }

    public final void layout() {
        this.lines.clear();
        this.lineCount = 0;
        this.paint.setTextSize(this.textSize);
        this.paint.setColor(Color.WHITE);
        this.paint.setTextAlign(this.align);
        Paint.FontMetrics metrics = this.paint.getFontMetrics();
        // For example, top -30.5 and descent 7.2 give ceil(37.7) + 2 = 40, and maxLines is 80 / 40
        // = 2.
        this.lineHeight = (int) ((Math.ceil(metrics.descent - metrics.top) + 2.0));
        this.maxLines = (this.maxHeight / this.lineHeight);
        int textLen = this.text.length();
        int startOfLine = 0;
        int lineWidth = 0;
        int z = 0;
        while (z < textLen) {
            char cc = this.text.charAt(z);
            // Each character is measured alone and rounded up, so pairs are never measured
            // together and lines wrap slightly early.
            float[] widths = new float[1];
            String aCharString = String.valueOf(cc);
            this.paint.getTextWidths(aCharString, widths);
            // A newline ends the current line without itself being stored.
            if (cc == '\n') {
                this.lineCount++;
                this.lines.addElement(this.text.substring(startOfLine, z));
                startOfLine = z + 1;
                lineWidth = 0;
            } else {
                lineWidth += (int) Math.ceil(widths[0]);
                // Example with maxWidth 20 and every character 8 wide: in "abcd", c brings the
                // total to 24, so "ab" is stored; c is measured again and "cd" is stored at the
                // last character.
                if (lineWidth > this.maxWidth && z > startOfLine) {
                    this.lineCount++;
                    this.lines.addElement(this.text.substring(startOfLine, z));
                    // On overflow, z steps back so the overflowing character is measured again as
                    // the first of the new line. A first character wider than maxWidth stays on
                    // its line.
                    startOfLine = z--;
                    lineWidth = 0;
                } else if (z == textLen - 1) {
                    // The final stretch is stored only when the last character is not a newline;
                    // text ending in a newline adds no empty last line.
                    this.lineCount++;
                    this.lines.addElement(this.text.substring(startOfLine, textLen));
                }
            }
            ++z;
        }
    }
}
