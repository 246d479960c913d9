/*
 * Checks the text screens reached from the title menu: Help (entry 4, state 20) and the five
 * sections of the More menu (entry 3, state 4, each section shown in state 21), read through the
 * textScroller's char buffer. It also checks paging limits, loading a long section and the music
 * toggle, all on the one game started in start().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help, the More menu and their text from /word.txt; each test starts and ends on the title menu. */
public class TextScreensTest
{
  @BeforeClass
  public static void start() throws Exception
  {
    Phone.startAtTitle();
  }

  private static String text()
  {
    return new String((char[])Phone.get(Phone.get(Phone.game, "textScroller"), "text"));
  }

  private static int page()
  {
    // Pages count from 1, as the asserts below show.
    return Phone.number(Phone.game, "scrollLine");
  }

  @Test
  public void helpShowsSectionAPageByPage() throws Exception
  {
    Phone.choose(4);
    Phone.waitFor("state", 20);
    assertTrue(text().startsWith("帮助"));
    assertTrue(Phone.number(Phone.game, "scrollMax") > 1);
    Phone.press('8');
    assertEquals(2, page());
    Phone.press('2');
    assertEquals(1, page());
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("state", 1);
  }

  @Test
  public void pagingStopsAtTheFirstAndLastPage() throws Exception
  {
    Phone.choose(4);
    Phone.waitFor("state", 20);
    int last = Phone.number(Phone.game, "scrollMax");
    Phone.press('2');
    assertEquals(1, page());
    // One press more than scrollMax tries to go past the end; the page must stay at scrollMax.
    for (int i = 0; i < last + 1; i++) {
      Phone.press('8');
    }
    assertEquals(last, page());
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("state", 1);
  }

  @Test
  public void moreMenuOpensItsFiveSectionsAndGoesBack() throws Exception
  {
    Phone.choose(3);
    Phone.waitFor("state", 4);
    assertEquals(0, Phone.number(Phone.game, "levelMenuIndex"));
    Phone.press('2');
    assertEquals(4, Phone.number(Phone.game, "levelMenuIndex"));
    Phone.press('8');
    assertEquals(0, Phone.number(Phone.game, "levelMenuIndex"));

    String[] starts = { "关于", "武器", "鸣谢", "设置", "网络积分榜" };
    for (int i = 0; i < starts.length; i++) {
      // Alternates 5 and the left soft key to show both open a section; the DOWN press after each
      // return moves to the next entry, so i tracks levelMenuIndex.
      Phone.press(i % 2 == 0 ? '5' : Phone.LEFT_SOFT);
      Phone.waitFor("state", 21);
      assertTrue(text(), text().startsWith(starts[i]));
      if (i == 1) {
        // Only the second section is checked for two pages.
        assertEquals(2, Phone.number(Phone.game, "scrollMax"));
        Phone.press('8');
        assertEquals(2, page());
      }
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor("state", 4);
      Phone.press('8');
    }
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("state", 1);
  }

  @Test
  public void aSectionLongerThan1024CharactersLoadsWhole() throws Exception
  {
    // Each line is 26 characters for single-digit i and 27 otherwise, counting the literal
    // backslash-n as two, so 10 × 26 + 30 × 27 = 1070, past 1024.
    StringBuffer section = new StringBuffer();
    for (int i = 0; i < 40; i++) {
      section.append("第" + i + "行：这一行说明文字比较长，用来凑够一千多个字。\\n");
    }
    // Written under target/test-classes so it loads as /long.txt; the file is UTF-16LE with a
    // byte-order mark, and the section sits between two </A> markers that must not appear in the
    // loaded text.
    Writer file = new OutputStreamWriter(new FileOutputStream("target/test-classes/long.txt"), "UTF-16LE");
    file.write("\ufeff</A>" + section + "</A>");
    file.close();
    Object scroller = Phone.get(Phone.game, "textScroller");
    Phone.call(scroller, "load", "/long.txt", 1);
    assertTrue(section.length() > 1024);
    assertEquals(section.toString(), new String((char[])Phone.get(scroller, "text")));
  }

  @Test
  public void musicEntrySwitchesMusic() throws Exception
  {
    // Entry 2 flips musicOn at once, and 5 on the same entry flips it back, so the test ends on
    // the setting it began with.
    boolean on = (Boolean)Phone.get(Phone.game, "musicOn");
    Phone.choose(2);
    assertEquals(!on, Phone.get(Phone.game, "musicOn"));
    Phone.press('5');
    assertEquals(on, Phone.get(Phone.game, "musicOn"));
  }
}
