import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PagedText {
    public static final char[][] tagNames = {
        {'H'},
        {'A'},
        {'S'},
        {'P'},
        {'E'},
        {'D'},
        {'I'},
        {'G'},
        {'C'},
        {'U'}
    };
    // Characters following a backslash: 'n' breaks the line, 'p' starts a new page.
    public static final char[] escapeCodes = {
        'n',
        'p'
    };
    private char[] text;
    private int textLength;
    public int pageCount;
    private int lineCount;
    private int totalHeight;
    private int lineWidth;
    private int visibleHeight;
    private int[] lineStart;
    private int[] lineEnd;
    private int[] pageFirstLine;
    private int[] pageStarts;
    private int lineHeight;
    private int mode;
    private int scrollPos;
    private int layoutKind;
    public static int checkToken18 = 51845;
    public static int checkToken19 = 54985;
    public PagedText(int fontHeight, int kind) {
        lineHeight = fontHeight + 3;
        layoutKind = kind;
    }
    public final void release() {
        if (checkToken18 != Guard.keys[18]) {
            return;
        }
        textLength = 0;
        text = null;
        lineStart = null;
        pageFirstLine = null;
        scrollPos = -1;
        System.gc();
    }
    public final boolean atEnd() {
        if (checkToken19 != Guard.keys[19]) {
            return false;
        }
        if (scrollPos > totalHeight + visibleHeight - 10) {
            return true;
        }
        return false;
    }
    public final void render(Graphics g, int page, int x, int y, int mode) {
        if (checkToken19 != Guard.keys[19]) {
            return;
        }
        this.mode = mode;
        drawLines(g, page, x, y);
    }
    private void drawLines(Graphics g, int page, int x, int y) {
        if (checkToken18 != Guard.keys[18]) {
            return;
        }
        int lineY = y;
        char[] chars = text;
        int startLine = pageFirstLine[page - 1];
        int endLine = page < pageCount ? pageFirstLine[page] - 1 : lineCount;
        Font font = g.getFont();
        switch (mode) {
            case 3: 
                do {
                    int lineBegin = lineStart[startLine - 1];
                    int lineLen = lineEnd[startLine - 1] - lineBegin;
                    if (lineLen != 0) {
                        g.drawChars(chars, lineBegin, lineLen, x + (lineWidth - font.charsWidth(chars, lineBegin, lineLen)) / 2, lineY, Graphics.TOP | Graphics.LEFT);
                    }
                    lineY += lineHeight;
                } while (startLine++ < endLine);
                return;
            case 4: 
                int firstLine = pageFirstLine[0];
                int lastLine = lineCount;
                int bottom = y + visibleHeight;
                int newScroll;
                if (scrollPos >= 0 && scrollPos <= totalHeight + visibleHeight) {
                    scrollPos = newScroll = scrollPos + 1;
                } else {
                    newScroll = lineHeight;
                }
                scrollPos = newScroll;
                int yPos = bottom - scrollPos;
                g.setClip(x, y, lineWidth, visibleHeight);
                do {
                    int lineBegin = lineStart[firstLine - 1];
                    int lineLen = lineEnd[firstLine - 1] - lineBegin;
                    if (lineLen != 0 && yPos > y - lineHeight && yPos < bottom) {
                        g.drawChars(chars, lineBegin, lineLen, x + (lineWidth - font.charsWidth(chars, lineBegin, lineLen)) / 2, yPos, Graphics.TOP | Graphics.LEFT);
                    }
                    yPos += lineHeight;
                } while (firstLine++ < lastLine);
                return;
            default: 
                do {
                    int lineBegin = lineStart[startLine - 1];
                    int lineLen = lineEnd[startLine - 1] - lineBegin;
                    if (lineLen != 0) {
                        g.drawChars(chars, lineBegin, lineLen, x, lineY, Graphics.TOP | Graphics.LEFT);
                    }
                    lineY += lineHeight;
                } while (startLine++ < endLine);
                return;
        }
    }
    public final void layout(Font font, int mode, int width, int height) {
        if (checkToken18 != Guard.keys[18]) {
            return;
        }
        if (text == null) {
            throw new NullPointerException();
        }
        lineWidth = width;
        visibleHeight = height;
        char[] chars = text;
        this.mode = mode;
        int[] lineStarts = new int[100];
        int[] lineEnds = new int[100];
        int[] pageFirst = new int[30];
        int[] pageStartIdx = new int[100];
        int lineCnt = 0;
        int pageCnt = 0;
        int pos = 0;
        int pageStartCnt = 0;
        int committedWidth = 0;
        int yAccum = height;
        int len = textLength;
        int hasEscape = 0;
        int newPage = 1;
        if (layoutKind == 0) {
            while (pos < len) {
                lineStarts[lineCnt++] = pos;
                if (yAccum >= height) {
                    pageFirst[pageCnt++] = lineCnt;
                    yAccum = lineHeight - 3;
                    if (newPage != 0) {
                        pageStartIdx[pageStartCnt++] = pageCnt;
                        newPage = 0;
                    }
                }
                for (int charWidth = font.charWidth(chars[pos]); charWidth < width && pos < len; charWidth += font.charWidth(chars[pos < len ? pos : len - 1])) {
                    if (chars[pos++] == '\\') {
                        char c1;
                        if ((c1 = chars[pos]) == escapeCodes[0]) {
                            pos++;
                            hasEscape = 1;
                            break;
                        }
                        if (c1 == escapeCodes[1]) {
                            pos++;
                            hasEscape = 1;
                            yAccum = height;
                            newPage = 1;
                            break;
                        }
                    }
                }
                lineEnds[lineCnt - 1] = hasEscape != 0 ? pos - 2 : pos;
                hasEscape = 0;
                yAccum += lineHeight;
            }
        } else {
            int lineStartPos = 0;
            int lineEndPos = 0;
            int pending = 0;
            while (pos < len) {
                lineStarts[lineCnt++] = lineStartPos;
                if (yAccum >= height) {
                    pageFirst[pageCnt++] = lineCnt;
                    yAccum = lineHeight - 3;
                    if (newPage != 0) {
                        pageStartIdx[pageStartCnt++] = pageCnt;
                        newPage = 0;
                    }
                }
                while (pos < len) {
                    char c;
                    if ((c = chars[pos++]) == '\\') {
                        char c1;
                        if ((c1 = chars[pos]) == escapeCodes[0]) {
                            pos++;
                            hasEscape = 1;
                            lineStartPos = pos;
                            lineEndPos = pos - 2;
                            committedWidth = pending;
                            pending = 0;
                            break;
                        }
                        if (c1 == escapeCodes[1]) {
                            pos++;
                            yAccum = height;
                            hasEscape = 1;
                            newPage = 1;
                            lineStartPos = pos;
                            lineEndPos = pos - 2;
                            committedWidth = pending;
                            pending = 0;
                            break;
                        }
                    } else if (c == ' ' || pos >= len) {
                        if (committedWidth + pending > width) {
                            committedWidth = pending;
                            pending = 0;
                            pos--;
                            break;
                        }
                        committedWidth += pending;
                        pending = 0;
                        lineStartPos = pos;
                        lineEndPos = pos - 1;
                    }
                    pending += font.charWidth(chars[pos < len ? pos : len - 1]);
                }
                if (pos >= len && hasEscape == 0) {
                    lineEndPos = len;
                }
                hasEscape = 0;
                lineEnds[lineCnt - 1] = lineEndPos;
                yAccum += lineHeight;
            }
        }
        lineStart = new int[lineCnt];
        System.arraycopy(lineStarts, 0, lineStart, 0, lineCnt);
        lineEnd = new int[lineCnt];
        System.arraycopy(lineEnds, 0, lineEnd, 0, lineCnt);
        pageFirstLine = new int[pageCnt];
        System.arraycopy(pageFirst, 0, pageFirstLine, 0, pageCnt);
        pageStarts = new int[pageStartCnt];
        System.arraycopy(pageStartIdx, 0, pageStarts, 0, pageStartCnt);
        lineCount = lineCnt;
        pageCount = pageCnt;
        totalHeight = lineHeight * lineCnt + 10;
    }
    public final void load(String path, int tag) {
        if (checkToken19 != Guard.keys[19]) {
            return;
        }
        loadSection(path, tag, null);
    }
    public final void loadSection(String path, int tag, String extra) {
        if (checkToken19 != Guard.keys[19]) {
            return;
        }
        try {
            DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(path));
            int length = tagNames[tag].length;
            char[] tagChars;
            if (tag == 5) {
                int prefixLen = length;
                tagChars = new char[length += extra.length()];
                System.arraycopy(tagNames[tag], 0, tagChars, 0, prefixLen);
                char[] extraChars;
                System.arraycopy(extraChars = extra.toCharArray(), 0, tagChars, prefixLen, extraChars.length);
            } else {
                tagChars = new char[length];
                System.arraycopy(tagNames[tag], 0, tagChars, 0, length);
            }
            char[] tagBuf = new char[10];
            char[] textBuf = new char[1024];
            int tagLen = 0;
            int textLen = 0;
            int inText = 0;
            int done = 0;
            int sawText = 0;
            char ch;
            // skip the leading byte-order mark
            ch = readChar(stream);
            try {
                while (true) {
                    if ((ch = readChar(stream)) != '\n' && ch != '\r') {
                        if (ch == '<') {
                            if ((ch = readChar(stream)) == '/') {
                                do {
                                    tagBuf[tagLen++] = readChar(stream);
                                } while (tagBuf[tagLen - 1] != '>');
                                if (--tagLen == length) {
                                    for (int idx = 0; idx < tagLen; idx++) {
                                        if (tagBuf[idx] != tagChars[idx]) {
                                            tagLen = 0;
                                            break;
                                        }
                                    }
                                    if (tagLen != 0) {
                                        if (inText != 0) {
                                            done = 1;
                                        } else {
                                            inText = 1;
                                        }
                                    }
                                }
                                tagLen = 0;
                            }
                        } else if (inText != 0) {
                            sawText = 1;
                        }
                        if (inText != 0 && sawText != 0) {
                            if (done != 0) {
                                break;
                            }
                            if (textLen == textBuf.length) {
                                char[] grown = new char[textLen * 2];
                                System.arraycopy(textBuf, 0, grown, 0, textLen);
                                textBuf = grown;
                            }
                            textBuf[textLen++] = ch;
                        }
                    }
                }
            } catch (EOFException ex) {

            }
            stream.close();
            text = null;
            textLength = textLen;
            text = new char[textLength];
            System.arraycopy(textBuf, 0, text, 0, textLength);
            System.gc();
        } catch (IOException ex) {
            throw new IllegalArgumentException();
        }
    }
    // Reads one little-endian UTF-16 character.
    private static char readChar(DataInputStream stream) throws IOException {
        if (checkToken19 != Guard.keys[19]) {
            return '\u0000';
        }
        int low = stream.read();
        int high = stream.read();
        if ((low | high) < 0) {
            throw new EOFException();
        }
        return (char) ((high << 8) + low);
    }
}
