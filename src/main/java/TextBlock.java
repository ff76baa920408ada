/*
 * Wraps a string into lines that fit a pixel width, with an optional icon beside or above the
 * text, and draws them with an optional shadow or outline. The constructor picks the font from the
 * bold bit, measures the icon through Resources.spriteInfo and calls wrapText, which fills the
 * lines and sets narrowedLines and maxLineWidth. It then works out the icon x offset and the text
 * x offset beside the icon. drawLines reuses these offsets for each line; draw paints every line
 * plus the icon.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBlock {

  private static final char[] separators;
  public static final Font smallFont;
  public static final Font boldFont;
  public final int iconId;
  public int align; // flag bits: text alignment (3), icon placement (12), text beside icon (32), bold font (64), shadow or outline (384), width from widest line (512)
  public Font font;
  private final int iconHeight; // icon height
  /**
   * Vertical icon offset, read from spriteInfo index 3.
   */
  private int iconOffsetY;
  private int topOffset = 0; // text offset below the icon
  private int narrowedLines = 0; // number of lines narrowed to fit beside the icon
  public int maxLineWidth = 0; // width of the widest line
  public final int totalWidth;
  public final int totalHeight;
  private int iconX; // icon x offset
  private int textRight; // x offset of text lines beside the icon
  public final String[] lines;

  public TextBlock(String text, int width, int align) {
    this(text, width, align, -1);
  }

  /**
   * A negative iconId means no icon, so iconHeight and iconWidth become 0.
   */
  public TextBlock(String text, int width, int align, int iconId) {
    int iconWidth;
    Vector vLines = new Vector(2);
    if (iconId >= 0) {
      this.iconId = iconId;
    } else {
      this.iconId = -1;
    }
    this.align = align;
    if ((this.align & 64) == 0) {
      font = smallFont;
    } else {
      font = boldFont;
    }
    if (this.iconId >= 0) {
      iconHeight = Resources.spriteInfo(this.iconId, 1);
      iconWidth = Resources.spriteInfo(this.iconId, 0);
    } else {
      iconHeight = 0;
      iconWidth = 0;
    }
    // Text goes below the icon when the width cannot hold the icon, bit 32 is off, or the icon is
    // centered (placement 8).
    if (width <= iconWidth || (this.align & 32) == 0 || (this.align & 12) == 8) {
      topOffset = iconHeight;
    }
    if (text != null && text.length() != 0) {
      // wrapText reads align, font, topOffset and iconHeight, so they must already be set here.
      wrapText(text, width, vLines, iconWidth);
      lines = new String[vLines.size()];
      for (int i = 0; i < lines.length; i++)
        lines[i] = vLines.elementAt(i).toString();
    } else {
      lines = new String[0];
    }
    iconX = 0;
    textRight = 0;
    if (this.iconId >= 0) {
      if ((this.align & 12) != 0) {
        // Placement 8 centers the icon and 4 puts it at the right edge: width 100 and icon 20 give
        // iconX 40 or 80.
        iconX = (this.align & 12) == 8 ? width - iconWidth >> 1 : width - iconWidth;
      }
      // Left align with the icon on the left starts beside-icon text iconWidth + 5 to the right.
      switch (this.align & 3) {
        case 0:
          if ((this.align & 32) == 32 && (this.align & 12) == 0) {
            textRight = iconWidth + 5;
          }
          break;
        // For right align, textRight is the right edge the lines are anchored to; beside a right
        // icon it sits 5 pixels left of the icon.
        case 1:
          textRight = width;
          if ((this.align & 32) == 32 && (this.align & 12) == 4) {
            textRight = iconX - 5;
          }
          break;
        case 2:
          if ((this.align & 32) == 32) {
            // Only the narrowedLines lines that sit beside the icon are measured; this local
            // shadows the field holding the widest of all lines.
            int maxLineWidth = 0;
            for (int i = 0; i < narrowedLines; i++) {
              int lineWidth;
              if ((lineWidth = font.stringWidth(lines[i])) > maxLineWidth) {
                maxLineWidth = lineWidth;
              }
            }
            if ((this.align & 12) == 0) {
              // Centers the icon, the 5 pixel gap and the widest line together: width 100, icon 20
              // and line 50 give iconX 12 and textRight 37.
              iconX = width - (iconWidth + 5 + maxLineWidth) >> 1;
              textRight = iconX + iconWidth + 5;
            }
            if ((this.align & 12) == 4) {
              // Mirrored with the icon on the right: iconX is 100 - 20 - 12 = 68 and textRight is
              // 63.
              iconX = width - iconWidth - (width - (iconWidth + 5 + maxLineWidth) >> 1);
              textRight = iconX - 5;
            }
          }
          break;
      }
      // The sprite's own x offset (spriteInfo index 2) is added after layout.
      iconX += Resources.spriteInfo(this.iconId, 2);
      iconOffsetY = Resources.spriteInfo(this.iconId, 3);
    }
    // With bit 512 the block is as wide as its widest line, not the requested width.
    if ((this.align & 512) == 512) {
      totalWidth = maxLineWidth;
    } else {
      totalWidth = width;
    }
    // For 3 lines, font height 12, topOffset 0 and an icon 20 high, the height is max(36, 20) =
    // 36.
    totalHeight = Math.max(lines.length * font.getHeight() + topOffset, iconHeight);
  }

  private final void wrapText(String text, int width, Vector lines, int iconWidth) {
    char[] textChars = text.toCharArray();
    int end = 0;
    int lineEnd = 0;
    boolean eol = false;
    int lineNum = 0;
    int iChar = 0;
    while (iChar < textChars.length) {
      int widthLimited = width;
      // lines beside the icon get less room
      if ((align & 12) != 8 && (align & 32) == 32 && topOffset + lineNum * font.getHeight() < iconHeight) {
        widthLimited -= iconWidth + 5;
        narrowedLines++;
      }
      int newLineOffset = iChar;
      int breakAt = 0;
      int filled = 0;
      // Adds words to the current line until a newline or the width limit ends it.
      while (filled < widthLimited && iChar < textChars.length) {
        // Finds the end of the next word; a hyphen (separator index 2) stays inside the word,
        // while a space or newline is left out.
        for (int offset = iChar; offset < textChars.length; offset++) {
          for (int i = 0; i < separators.length; i++) {
            if (textChars[offset] == separators[i]) {
              end = offset;
              if (i == 2) {
                end++;
              }
              eol = true;
              break;
            }
          }
          // Text ending without a separator ends its last word at the text length.
          if (textChars.length == offset + 1) {
            end = offset + 1;
            eol = true;
          }
          if (eol) {
            eol = false;
            break;
          }
        }
        // The word is kept only if the line stays strictly narrower than the limit; iChar then
        // steps past the separator, or stays after a hyphen that no newline follows, which the
        // word already holds.
        if (font.charsWidth(textChars, newLineOffset, end - newLineOffset) < widthLimited) {
          boolean hyphen = end > iChar && textChars[end - 1] == '-' && (end == textChars.length || textChars[end] != '\n');
          iChar = end;
          lineEnd = end;
          breakAt++;
          if (!hyphen) {
            iChar++;
          }
          // A newline ends the line even if more words would fit.
          if (end < textChars.length && textChars[end] == '\n') {
            filled = widthLimited;
          }
          continue;
        }
        if (breakAt == 0) {
          // a single word wider than the line is cut
          int cut;
          // Stops at the first prefix whose width reaches the limit, so the line keeps cut -
          // newLineOffset chars and the next line resumes at cut.
          for (cut = newLineOffset; font.charsWidth(textChars, newLineOffset, cut - newLineOffset + 1) < widthLimited; cut++) {
          }
          iChar = cut;
          lineEnd = cut;
        }
        break;
      }
      // lineEnd points at the separator, so trailing spaces do not count toward the width.
      int lineWidth = font.charsWidth(textChars, newLineOffset, lineEnd - newLineOffset);
      if (maxLineWidth < lineWidth) {
        maxLineWidth = lineWidth;
      }
      lines.addElement(String.valueOf(textChars, newLineOffset, lineEnd - newLineOffset));
      lineNum++;
      try {
        Thread.sleep(1);
      } catch (InterruptedException ignoredException) {
      }
    }
    // A trailing newline produces one final empty line; text is never empty here because the
    // constructor checks it.
    if (textChars[textChars.length - 1] == '\n') {
      lines.addElement("");
    }
  }

  /**
   * Draws lines startLine to endLine - 1; an invalid range draws nothing, not even the icon.
   */
  public final void drawLines(Graphics g, int x, int y, int fontColor, int effColor, int startLine, int endLine, boolean drawIcon) {
    g.setFont(font);
    if (lines == null || startLine >= endLine || startLine < 0 || endLine > lines.length) {
      return;
    }
    // Starting from startLine's own offset keeps lines in place when only part of the block is
    // drawn.
    int lineOffsetY = topOffset + startLine * font.getHeight();
    for (int i = startLine; i < endLine; i++) {
      int lineOffsetX = x;
      // Matches wrapText's narrowing test; with a centered icon topOffset equals iconHeight, so no
      // line counts as beside it.
      boolean besideIcon = lineOffsetY < iconHeight;
      int anchor;
      // Centered lines below the icon are centered on totalWidth.
      if ((align & 3) == 2 && !besideIcon) {
        lineOffsetX += totalWidth >> 1;
        anchor = Graphics.HCENTER;
      } else {
        anchor = Graphics.LEFT;
        switch (align & 3) {
          case 0:
            // Left align
            lineOffsetX += besideIcon ? textRight : 0;
            break;
          case 1:
            lineOffsetX += besideIcon ? textRight : totalWidth;
            anchor = Graphics.RIGHT;
            break;
          case 2:
            lineOffsetX += textRight;
            if ((align & 12) != 0) {
              anchor = Graphics.RIGHT;
            }
            break;
          default:
            continue;
        }
      }
      anchor |= Graphics.TOP;
      g.setColor(effColor);
      // The effect is drawn first in effColor: 128 gives a shadow one pixel down and right; for
      // 256 the loop's j 0 to 3 give offsets (0,-1), (-1,0), (0,1), (1,0).
      switch (align & 384) {
        case 256:
          // outline: one pixel up, left, down and right
          for (int j = 0; j < 4; j++)
            g.drawString(lines[i], lineOffsetX + (j & 1) * (j - 2), y + lineOffsetY + (j + 1 & 1) * (j - 1), anchor);
          break;
        case 128:
          g.drawString(lines[i], lineOffsetX + 1, y + lineOffsetY + 1, anchor);
          break;
      }
      g.setColor(fontColor);
      g.drawString(lines[i], lineOffsetX, y + lineOffsetY, anchor);
      lineOffsetY += font.getHeight();
    }
    // The icon is drawn after the text, at iconX and the sprite's y offset.
    if (drawIcon && iconId >= 0) {
      Resources.drawSprite(x + iconX, y + iconOffsetY, iconId, g);
    }
  }

  public final void draw(Graphics g, int x, int y, int fontColor, int effColor) {
    if (lines != null) {
      drawLines(g, x, y, fontColor, effColor, 0, lines.length, true);
    }
  }

  static {
    // Order matters: wrapText keeps only the separator at index 2, the hyphen, inside a line.
    separators = new char[]{'\n', ' ', '-'};
    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  }
}
