/*
 * Shows a five-entry local high-score table kept in the record store "score_send", takes a player
 * name when a new score would enter it, and sends form-encoded HTTP POSTs to sign up, submit a
 * score and fetch an online chart. startSubmit or startView sets the state, starts a thread
 * running run and shows the canvas; keyPressed only records the latest key, which run reads and
 * clears every 100 ms while driving mode: 0 local table, 1 name entry, 2 upload, 3 chart query, 4
 * result. paint draws whatever mode and page hold, and commandAction handles the name form. Every
 * method except the constructor returns at once when its integrity key differs from the matching
 * Guard.keys entry.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class ScoreCanvas
  extends FullCanvas
  implements Runnable, CommandListener
{
  private static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  /**
   * Spacing between table rows; the constructor also divides the free height by it to get
   * rowsPerPage.
   */
  public int rowHeight = 40;
  
  public String submitPath = "/scoreuppost/recvGS.aspx";
  
  public String signupPath = "/scoreuppost/signup.aspx";
  
  public String chartPath = "/scoreuppost/chart.aspx";
  
  public boolean online = false;
  
  public InputStream input;
  
  public HttpConnection connection;
  
  public Display display;
  
  public Displayable previous;
  
  public TextField nameField;
  
  /**
   * Index of the last chart row paint shows in mode 4 (rows 0 to displayCount), and the paging
   * limit there.
   */
  public int displayCount = 5;
  
  public String playerName;
  
  public String password = "YOUR_PASSWORD";
  
  public int gameId;
  
  public int score;
  
  public String requestBody;
  
  public boolean running = true;
  
  public int width;
  
  public int height;
  
  /**
   * 1-based table place for the new score; names.length + 1 means the score beats no entry.
   */
  public int insertIndex;
  
  public int scrollX = 0;
  
  public int highlightColor = 13359346;
  
  /**
   * Sizes names and scores, so the record layout and every table loop follow it.
   */
  public int capacity = 5;
  
  /**
   * Sent as the top parameter of the chart request and used to size lines as topCount * 4.
   */
  public int topCount = 5;
  
  /**
   * names and scores are parallel arrays; scores hold decimal strings that startSubmit parses.
   */
  public String[] names = new String[capacity];
  
  public String[] scores = new String[capacity];
  
  public Command okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
  
  public Command cancelCommand = new Command("\u53d6\u6d88", Command.BACK, 1);
  
  public Form nameForm;
  
  /**
   * In mode 4, either three message lines or chart tokens in groups of three per row.
   */
  public String[] lines;
  
  /**
   * Mode entered when the result screen in mode 4 is confirmed; run sets it to 0.
   */
  public int nextMode = 0;
  
  /**
   * Picks the mode 0 button and whether confirming it uploads (mode 2) or only queries (mode 3).
   */
  public boolean uploadMode = true;
  
  /**
   * gameAction and keyCode are written by keyPressed and cleared by run after each pass, so a key
   * is acted on once and only the last key before a pass counts.
   */
  public int gameAction;
  
  public int keyCode;
  
  public int rowsPerPage = 0;
  
  public int fieldFocus = 0;
  
  public int page = 0;
  
  /**
   * Counts loop passes; paint uses tick % 3 to move the paging arrows by up to two pixels.
   */
  public int tick = 0;
  
  public int mode;
  
  // values compared against Guard.keys as a tamper check
  public static int integrityKey8 = 51310;
  
  public static int integrityKey9 = 11989;
  
  public static int integrityKey10 = 4335;
  
  public static int integrityKey11 = 60059;
  
  public static int integrityKey12 = 26581;
  
  public static int integrityKey13 = 21994;
  
  public ScoreCanvas(Display display, Displayable previous)
  {
    this.display = display;
    this.previous = previous;
    width = getWidth();
    height = getHeight();
    // A 208-pixel-high canvas leaves 148 pixels for rows, giving 148 / 40 = 3 rows per page.
    rowsPerPage = ((height - 60) / rowHeight);
    try
    {
      // records: 1 name, 2 password, then name/score pairs, last the byte lengths of all of them
      RecordStore store = RecordStore.openRecordStore("score_send", true);
      // An empty store gets defaults written in the layout above, ending with the lengths record;
      // otherwise that lengths record is read first.
      if (store.getNumRecords() <= 0)
      {
        playerName = "YourName";
        byte[] bytes;
        bytes = playerName.getBytes();
        store.addRecord(bytes, 0, bytes.length);
        byte[] passwordBytes = password.getBytes();
        store.addRecord(passwordBytes, 0, passwordBytes.length);
        for (int i = 0; i < names.length; i++) {
          names[i] = "empty";
        }
        for (int j = 0; j < scores.length; j++) {
          scores[j] = "0";
        }
        for (int k = 0; k < names.length; k++)
        {
          bytes = names[k].getBytes();
          store.addRecord(bytes, 0, bytes.length);
          byte[] scoreBytes = scores[k].getBytes();
          store.addRecord(scoreBytes, 0, scoreBytes.length);
        }
        byte[] lengths = new byte[2 + names.length * 2];
        lengths[0] = ((byte)playerName.length());
        lengths[1] = ((byte)password.length());
        for (int m = 0; m < names.length; m++)
        {
          lengths[(2 + m * 2)] = ((byte)names[m].length());
          lengths[(2 + m * 2 + 1)] = ((byte)scores[m].length());
        }
        store.addRecord(lengths, 0, lengths.length);
      }
      else
      {
        // With five entries the lengths record is number 3 + 5 * 2 = 13, the one added last on
        // first run.
        byte[] data = store.getRecord(3 + names.length * 2);
        byte dataLen = data[0];
        
        byte[] userNameBuf = store.getRecord(1);
        playerName = new String(userNameBuf);
        // Each record is cut to the length stored for it in the lengths record.
        playerName = playerName.substring(0, dataLen);
        
        store.getRecord(2);
        for (int i = 0; i < names.length; i++)
        {
          byte[] nameBuf = store.getRecord(3 + i * 2);
          names[i] = new String(nameBuf);
          names[i] = names[i].substring(0, data[(2 + i * 2)]);
          
          byte[] scoreBuf = store.getRecord(3 + i * 2 + 1);
          scores[i] = new String(scoreBuf);
          scores[i] = scores[i].substring(0, data[(2 + i * 2 + 1)]);
        }
      }
      
      store.closeRecordStore();
    }
    catch (Exception ex) {}
  }
  
  public final void startSubmit(int gameId, int score)
  {
    if (integrityKey13 != Guard.keys[13]) {
      return;
    }
    this.fieldFocus = 0;
    this.page = (this.tick = this.mode = 0);
    this.gameId = gameId;
    this.score = score;
    this.running = true;
    new Thread(this).start();
    this.insertIndex = (this.names.length + 1);
    // Walking from the last entry up, insertIndex ends at the first entry the score beats: with
    // scores 900, 700, 500, 300, 100 and score 600 it goes 5, 4, 3 and stays 3.
    for (int i = this.names.length; i > 0; i--) {
      if (score > Integer.parseInt(this.scores[(i - 1)])) {
        this.insertIndex = i;
      }
    }
    // A qualifying score opens name entry; otherwise the table is shown as it is.
    if (this.insertIndex != this.names.length + 1)
    {
      this.mode = 1;
      this.page = 0;
      this.uploadMode = true;
    }
    else
    {
      this.mode = 0;
    }
    this.display.setCurrent(this);
  }
  
  public final void startView(int gameId)
  {
    if (integrityKey12 != Guard.keys[12]) {
      return;
    }
    this.gameId = gameId;
    this.fieldFocus = 0;
    this.page = (this.tick = this.mode = 0);
    // Viewing never uploads, so confirming in mode 0 fetches the chart only.
    this.uploadMode = false;
    this.running = true;
    new Thread(this).start();
    this.display.setCurrent(this);
  }
  
  public final void paint(Graphics g)
  {
    if (integrityKey10 != Guard.keys[10]) {
      return;
    }
    g.setColor(8623811);
    g.fillRect(0, 0, this.width, this.height + 20);
    g.setColor(0);
    g.setFont(font);
    int i;
    int j;
    switch (this.mode)
    {
    case 0: 
      g.setColor(this.highlightColor);
      g.drawString("\u672c\u5730\u79ef\u5206\u699c", this.width / 2, 4, Graphics.TOP | Graphics.HCENTER);
      // Rows run from page * rowsPerPage to the end of that page, never past the fifth entry.
      for (i = this.page * this.rowsPerPage; (i < 5) && (i < this.page * this.rowsPerPage + this.rowsPerPage); i++)
      {
        g.setColor(this.highlightColor);
        g.fillRect(5, 32 + (i - this.page * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4 + 12);
        g.setColor(1191025);
        g.drawRect(5, 32 + (i - this.page * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4 + 12);
        g.setColor(0);
        g.drawString("" + (i + 1), 8, 39 + (i - this.page * this.rowsPerPage) * this.rowHeight, Graphics.TOP | Graphics.LEFT);
        
        g.setColor(0);
        g.drawString(this.names[i], this.width / 2 + 7, 34 + (i - this.page * this.rowsPerPage) * this.rowHeight, Graphics.TOP | Graphics.HCENTER);
        
        g.drawString(this.scores[i], this.width / 2 + 7, 32 + this.rowHeight / 2 + (i - this.page * this.rowsPerPage) * this.rowHeight, Graphics.TOP | Graphics.HCENTER);
      }
      if (this.page > 0) {
        drawArrow(this.width / 2, 23 + this.tick % 3, g, true);
      }
      // Entries are indexed 0 to 4, so 4 / rowsPerPage is the last page: with 3 rows per page,
      // page 1 holds entries 3 and 4.
      if (this.page < 4 / this.rowsPerPage) {
        drawArrow(this.width / 2, 20 + this.rowsPerPage * 40 + 16 - this.tick % 3, g, false);
      }
      if (this.uploadMode) {
        drawButton(20, this.height - 22, "\u4e0a\u4f20", g);
      } else {
        drawButton(20, this.height - 22, "\u67e5\u770b", g);
      }
      drawButton(this.width - 20 - 9, this.height - 22, "\u8fd4\u56de", g);
      
      break;
    case 1: 
      g.drawString("\u9ad8\u5206\uff01", 20, 10, Graphics.TOP | Graphics.LEFT);
      g.drawString("\u8bf7\u8f93\u5165\u59d3\u540d:", 20, 30, Graphics.TOP | Graphics.LEFT);
      if (this.fieldFocus == 0)
      {
        g.setColor(16316664);
        g.fillRect(5, 50, this.width - 10, 20);
      }
      else
      {
        g.setColor(13359346);
        g.fillRect(5, 50, this.width - 10, 20);
      }
      drawButton(25, this.height - 22, "\u786e\u5b9a", g);
      drawButton(this.width - 20 - 9, this.height - 22, "\u53d6\u6d88", g);
      
      g.setColor(0);
      g.drawString(this.playerName, this.width / 2, 50, Graphics.TOP | Graphics.HCENTER);
      break;
    case 2: 
      g.drawString("\u6b63\u5728\u4e0a\u4f20\u6210\u7ee9", this.width / 2, this.height / 2 - 30, Graphics.TOP | Graphics.HCENTER);
      g.drawString("\u8bf7\u7a0d\u5019.....", this.width / 2, this.height / 2, Graphics.TOP | Graphics.HCENTER);
      break;
    case 3: 
      g.drawString("\u6b63\u5728\u67e5\u8be2\u9ad8\u5206", this.width / 2, this.height / 2 - 30, Graphics.TOP | Graphics.HCENTER);
      g.drawString("\u8bf7\u7a0d\u5019.....", this.width / 2, this.height / 2, Graphics.TOP | Graphics.HCENTER);
      break;
    case 4: 
      // After a network failure lines holds three message lines drawn centered; after a reply they
      // form table rows.
      if (!this.online)
      {
        for (i = 0; i < this.lines.length; i++)
        {
          g.drawString(this.lines[i], this.width / 2 + this.scrollX, this.height / 2 - 50 + i * 32, Graphics.TOP | Graphics.HCENTER);
        }
      }
      else
      {
        g.setColor(this.highlightColor);
        g.drawString("\u7f51\u7edc\u79ef\u5206\u699c", this.width / 2, 4, Graphics.TOP | Graphics.HCENTER);
        for (j = this.page * this.rowsPerPage; (j < this.displayCount + 1) && (j < this.page * this.rowsPerPage + this.rowsPerPage); j++)
        {
          g.setColor(this.highlightColor);
          g.fillRect(5, 32 + (j - this.page * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4);
          
          g.setColor(1191025);
          g.drawRect(5, 32 + (j - this.page * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4);
          
          g.setColor(0);
          // Row j draws tokens j*3 to j*3+2, shifted by scrollX.
          g.drawString(this.lines[(j * 3)], 8 + this.scrollX, 39 + (j - this.page * this.rowsPerPage) * this.rowHeight, Graphics.TOP | Graphics.LEFT);
          
          g.setColor(0);
          g.drawString(this.lines[(j * 3 + 1)], this.width / 2 + 7 + this.scrollX, 34 + (j - this.page * this.rowsPerPage) * this.rowHeight, Graphics.TOP | Graphics.HCENTER);
          
          g.drawString(this.lines[(j * 3 + 2)], this.width / 2 + 7 + this.scrollX, 32 + this.rowHeight / 2 + (j - this.page * this.rowsPerPage) * this.rowHeight, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.page > 0) {
          drawArrow(this.width / 2, 23 + this.tick % 3, g, true);
        }
        if (this.page < this.displayCount / this.rowsPerPage) {
          drawArrow(this.width / 2, 20 + this.rowsPerPage * 40 + 16 - this.tick % 3, g, false);
        }
      }
      
      drawButton(this.width / 2, this.height - 22, "\u786e\u5b9a", g);
    }
    g.setColor(1191025);
    g.drawRect(0, 0, this.width - 1, this.height - 1);
    g.drawRect(1, 1, this.width - 3, this.height - 3);
  }
  
  private static void drawButton(int x, int y, String label, Graphics g)
  {
    if (integrityKey12 != Guard.keys[12]) {
      return;
    }
    g.setColor(1191025);
    // Fill and outline are 43 by 26 pixels; the outline sits one pixel above the fill.
    g.fillRect(x - 17, y - 1 - 6, 43, 26);
    g.setColor(16777215);
    g.drawRect(x - 17, y - 2 - 6, 43, 26);
    
    g.drawString(label, x + 5, y - 6 + 1, Graphics.TOP | Graphics.HCENTER);
  }
  
  public final void keyPressed(int keyCode)
  {
    if (integrityKey11 != Guard.keys[11]) {
      return;
    }
    this.keyCode = keyCode;
    this.gameAction = getGameAction(keyCode);
  }
  
  public final void run()
  {
    if (integrityKey12 != Guard.keys[12]) {
      return;
    }
    // i holds the mode seen on the previous pass, so a mode change resets page and fieldFocus
    // before the new screen is handled.
    int i = 0;
    while (this.running)
    {
      this.tick += 1;
      if (i != this.mode)
      {
        this.fieldFocus = 0;
        this.page = 0;
      }
      repaint();
      // serviceRepaints waits for paint to finish, so each frame shows the state before this
      // pass's input is handled.
      serviceRepaints();
      i = this.mode;
      switch (this.mode)
      {
      case 0: 
        if ((this.gameAction == UP) && (this.page > 0)) {
          this.page -= 1;
        }
        if ((this.gameAction == DOWN) && (this.page < 4 / this.rowsPerPage)) {
          this.page += 1;
        }
        // These key codes close the screen: the loop ends, GameCanvas.paused is cleared and the
        // previous displayable returns.
        if ((this.keyCode == -7) || (this.keyCode == 7))
        {
          this.running = false;
          GameCanvas.paused = false;
          this.display.setCurrent(this.previous);
        }
        if ((this.gameAction == FIRE) || (this.keyCode == -6) || (this.keyCode == 6)) {
          if (this.uploadMode) {
            this.mode = 2;
          } else {
            this.mode = 3;
          }
        }
        break;
      case 1: 
        // LEFT and RIGHT both toggle fieldFocus between 0 and 1, which only changes the field's
        // highlight.
        if (this.gameAction == RIGHT) {
          this.fieldFocus = ((this.fieldFocus + 1) % 2);
        }
        if (this.gameAction == LEFT) {
          this.fieldFocus = ((this.fieldFocus + 1) % 2);
        }
        if ((this.keyCode == -7) || (this.keyCode == 7)) {
          this.mode = 0;
        }
        // Confirming inserts the entry: with insertIndex 3, indexes 3 and 2 move to 4 and 3, the
        // old index 4 is dropped, and the player goes to index 2.
        if ((this.keyCode == -6) || (this.keyCode == 6))
        {
          for (int j = this.names.length - 1; j >= this.insertIndex; j--)
          {
            this.names[j] = this.names[(j - 1)];
            this.scores[j] = this.scores[(j - 1)];
          }
          this.names[(this.insertIndex - 1)] = this.playerName;
          this.scores[(this.insertIndex - 1)] = ("" + this.score);
          try
          {
            // All records are rewritten in place with setRecord, keeping the layout the
            // constructor created; the lengths record is again number 13.
            RecordStore store = RecordStore.openRecordStore("score_send", true);
            
            store.getNumRecords();
            byte[] bytes = this.playerName.getBytes();
            store.setRecord(1, bytes, 0, bytes.length);
            byte[] passwordBytes = this.password.getBytes();
            store.setRecord(2, passwordBytes, 0, passwordBytes.length);
            for (i = 0; i < this.names.length; i++)
            {
              bytes = this.names[i].getBytes();
              store.setRecord(3 + i * 2, bytes, 0, bytes.length);
              
              byte[] scoreBytes = this.scores[i].getBytes();
              store.setRecord(4 + i * 2, scoreBytes, 0, scoreBytes.length);
            }
            byte[] lengths = new byte[2 + this.names.length * 2];
            lengths[0] = ((byte)this.playerName.length());
            lengths[1] = ((byte)this.password.length());
            for (i = 0; i < this.names.length; i++)
            {
              lengths[(2 + i * 2)] = ((byte)this.names[i].length());
              
              lengths[(2 + i * 2 + 1)] = ((byte)this.scores[i].length());
            }
            store.setRecord(2 + this.names.length * 2 + 1, lengths, 0, lengths.length);
            store.closeRecordStore();
          }
          catch (Exception ex) {}
          this.mode = 0;
        }
        // FIRE opens a form whose text field holds at most 8 characters; commandAction brings the
        // canvas back.
        if (this.gameAction == FIRE)
        {
          this.nameField = new TextField("\u59d3\u540d:", this.playerName, 8, TextField.ANY);
          this.nameForm = new Form("\u8f93\u5165\u59d3\u540d");
          this.nameForm.append(this.nameField);
          this.nameForm.append("\u59d3\u540d\u662f\u7531\u82f1\u6587\u5b57\u7b26\u548c\u6570\u5b57\u7ec4\u6210\uff0c\u4e0d\u8d85\u8fc78\u4e2a\u5b57\u7b26\u3002\n");
          
          this.nameForm.addCommand(this.cancelCommand);
          this.nameForm.addCommand(this.okCommand);
          this.display.setCurrent(this.nameForm);
          this.nameForm.setCommandListener(this);
        }
        break;
      case 2: 
      case 3: 
        try
        {
          String rank = "";
          // An upload signs up, then submits and keeps the submit reply as the rank text; both
          // modes then fetch the chart.
          if (this.mode == 2)
          {
            this.requestBody = ("userName=" + this.playerName + "&userPass=" + this.password);
            httpPost(this.signupPath, this.requestBody);
            
            this.requestBody = ("gameId=" + this.gameId + "&userName=" + this.playerName + "&userPass=" + this.password + "&userScore=" + this.score);
            
            rank = httpPost(this.submitPath, this.requestBody);
          }
          this.requestBody = ("gameId=" + this.gameId + "&top=" + this.topCount);
          
          String chart = httpPost(this.chartPath, this.requestBody);
          
          this.lines = new String[this.topCount * 4];
          int space = 0;
          int count;
          // Replies shorter than three characters count as empty and show a placeholder row.
          if (chart.length() >= 3)
          {
            // the chart reply is a space-separated list: rank, name, score per entry
            space = chart.indexOf(' ');
            count = 0;
            while (space <= chart.length() - 1)
            {
              this.lines[count] = chart.substring(0, space);
              chart = chart.substring(space + 1);
              space = chart.indexOf(' ');
              if ((space == -1) || (count + 1 >= this.lines.length)) {
                break;
              }
              count++;
            }
            this.uploadMode = false;
            this.displayCount = (count / 3);
            // The cap at topCount - 1 leaves room for the rank row; lines has topCount * 4 slots,
            // so even row 5 at indexes 15 to 17 fits.
            if (this.displayCount > this.topCount - 1) {
              this.displayCount = (this.topCount - 1);
            }
            if (this.mode == 2)
            {
              this.displayCount += 1;
              this.lines[(this.displayCount * 3)] = "";
              this.lines[(this.displayCount * 3 + 1)] = "\u60a8\u7684\u6392\u540d\uff1a";
              this.lines[(this.displayCount * 3 + 2)] = ("\u7b2c " + rank);
            }
          }
          else
          {
            this.displayCount = 0;
            this.lines[0] = " ";
            this.lines[1] = "\u76ee\u524d\u6ca1\u6709\u73a9\u5bb6";
            this.lines[2] = "\u4e0a\u4f20\u8fc7\u6210\u7ee9.";
          }
          this.online = true;
        }
        catch (Exception ex)
        {
          // Any failure, including a null chart from httpPost, leaves three message lines and
          // online false, so paint uses the centered message layout.
          this.lines = new String[3];
          this.lines[0] = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25";
          this.lines[1] = "\u8bf7\u68c0\u67e5\u624b\u673a\u8bbe\u7f6e\uff0c";
          this.lines[2] = "\u7136\u540e\u518d\u8bd5\uff01";
          
          this.online = false;
        }
        // Every outcome lands on the result screen, which returns to the table when confirmed.
        this.mode = 4;
        this.nextMode = 0;
        
        break;
      case 4: 
        if ((this.gameAction == FIRE) || (this.keyCode == -6) || (this.keyCode == 6)) {
          this.mode = this.nextMode;
        }
        if ((this.gameAction == UP) && (this.page > 0)) {
          this.page -= 1;
        }
        if ((this.gameAction == DOWN) && (this.page < this.displayCount / this.rowsPerPage)) {
          this.page += 1;
        }
        break;
      }
      this.gameAction = 0;
      this.keyCode = 0;
      try
      {
        Thread.sleep(100L);
      }
      catch (Exception ex) {}
    }
    // After the loop ends running is true again, ready for the next startSubmit or startView.
    this.running = true;
  }
  
  private String httpPost(String path, String body)
    throws Exception
  {
    if (integrityKey10 != Guard.keys[10]) {
      return null;
    }
    // the system property score.server, where set, replaces the fixed server address
    String server = System.getProperty("score.server");
    // The connection is held in a field so the finally block can close it.
    this.connection = ((HttpConnection)Connector.open((server != null ? server : "http://10.0.0.172:80") + path));
    try
    {
      this.connection.setRequestMethod("POST");
    
      this.connection.setRequestProperty("X-Online-Host", "scores.example:80");
    
      this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    
      this.connection.setRequestProperty("Connection", "close");
      this.connection.setRequestProperty("Pragma", "no-cache");
      OutputStream output = this.connection.openOutputStream();
    
      output.write(body.getBytes());
      output.close();
      this.input = this.connection.openInputStream();
      byte[] buffer = new byte[1000];
      int length = 0;
      // The reply is read one byte at a time and cut at 1000 bytes; longer replies are truncated.
      while (length < buffer.length)
      {
        int b = this.input.read();
        if (-1 == b) {
          break;
        }
        buffer[length] = ((byte)b);
        length++;
      }
      byte[] bytes = new byte[length];
      for (int i = 0; i < bytes.length; i++) {
        bytes[i] = buffer[i];
      }
      String reply = new String(bytes);
    
      return reply.substring(0, length);
    }
    finally
    {
      // each post closes what it opened, so the signup, submit and chart posts of an upload
      // leave no connection open, on success or failure
      if (this.input != null)
      {
        this.input.close();
        this.input = null;
      }
      this.connection.close();
      this.connection = null;
    }
  }
  
  private boolean validateName()
  {
    if (integrityKey12 != Guard.keys[12]) {
      return false;
    }
    // Accepts only non-empty names of ASCII letters and digits; anything else shows an alert for
    // two seconds, after which the display returns to the form.
    String name = this.nameField.getString();
    boolean valid = true;
    if (name.length() == 0) {
      valid = false;
    }
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (((c < '0') || (c > '9')) && ((c < 'a') || (c > 'z')) && ((c < 'A') || (c > 'Z'))) {
        valid = false;
      }
    }
    if (!valid)
    {
      Alert alert = new Alert("\u9519\u8bef\uff01", "\u7528\u6237\u540d\u53ea\u80fd\u7531\u82f1\u6587\u5b57\u6bcd\u548c\u6570\u5b57\u7ec4\u6210\uff0c\u8bf7\u6b63\u786e\u8f93\u5165\u60a8\u7684\u7528\u6237\u540d\uff0c\u7136\u540e\u518d\u8bd5\uff01", null, null);
      
      alert.setTimeout(2000);
      this.display.setCurrent(alert);
    }
    return valid;
  }
  
  public final void commandAction(Command command, Displayable displayable)
  {
    if (integrityKey10 != Guard.keys[10]) {
      return;
    }
    if (command == this.okCommand)
    {
      // The name is only copied to playerName here; it reaches the record store when the confirm
      // key is pressed in mode 1.
      if (validateName())
      {
        this.playerName = this.nameField.getString();
        this.display.setCurrent(this);
        this.nameForm = null;
      }
    }
    else if (command == this.cancelCommand)
    {
      // Cancel keeps the earlier playerName.
      this.display.setCurrent(this);
      this.nameForm = null;
    }
  }
  
  private static void drawArrow(int x, int y, Graphics g, boolean up)
  {
    if (integrityKey12 != Guard.keys[12]) {
      return;
    }
    // Each arrow is four pixel rows widening 1, 3, 3, 5 pixels; up grows downward from y and down
    // grows upward from y, so the tip sits at y.
    if (up)
    {
      g.fillRect(x, y, 1, 1);
      g.fillRect(x - 1, y + 1, 3, 1);
      g.fillRect(x - 1, y + 2, 3, 1);
      g.fillRect(x - 2, y + 3, 5, 1);
    }
    else
    {
      g.fillRect(x, y, 1, 1);
      g.fillRect(x - 1, y - 1, 3, 1);
      g.fillRect(x - 1, y - 2, 3, 1);
      g.fillRect(x - 2, y - 3, 5, 1);
    }
  }
}
