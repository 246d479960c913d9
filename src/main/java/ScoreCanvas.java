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
  private static Font font = Font.getFont(32, 0, 8);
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
  
  public int displayCount = 5;
  
  public String playerName;
  
  public String password = "YOUR_PASSWORD";
  
  public int gameId;
  
  public int score;
  
  public String requestBody;
  
  public boolean running = true;
  
  public int width;
  
  public int height;
  
  public int insertIndex;
  
  public int scrollX = 0;
  
  public int highlightColor = 13359346;
  
  public int capacity = 5;
  
  public int topCount = 5;
  
  public String[] names = new String[capacity];
  
  public String[] scores = new String[capacity];
  
  public Command okCommand = new Command("\u786e\u5b9a", 4, 1);
  
  public Command cancelCommand = new Command("\u53d6\u6d88", 2, 1);
  
  public Form nameForm;
  
  public String[] lines;
  
  public int nextMode = 0;
  
  public boolean uploadMode = true;
  
  public int gameAction;
  
  public int keyCode;
  
  public int rowsPerPage = 0;
  
  public int fieldFocus = 0;
  
  public int page = 0;
  
  public int tick = 0;
  
  public int mode;
  
  // values compared against Guard.keys as a tamper check
  public static int integrityKey8 = 51310;
  
  public static int integrityKey9 = 11989;
  
  public static int integrityKey10 = 4335;
  
  public static int integrityKey11 = 60059;
  
  public static int integrityKey12 = 26581;
  
  public static int integrityKey13 = 21994;
  
  public ScoreCanvas(Display paramDisplay, Displayable paramDisplayable)
  {
    display = paramDisplay;
    previous = paramDisplayable;
    width = getWidth();
    height = getHeight();
    rowsPerPage = ((height - 60) / rowHeight);
    try
    {
      // records: 1 name, 2 password, then name/score pairs, last the byte lengths of all of them
      RecordStore localRecordStore = RecordStore.openRecordStore("score_send", true);
      if (localRecordStore.getNumRecords() <= 0)
      {
        playerName = "YourName";
        byte[] arrayOfByte1;
        arrayOfByte1 = playerName.getBytes();
        localRecordStore.addRecord(arrayOfByte1, 0, arrayOfByte1.length);
        byte[] arrayOfByte2 = password.getBytes();
        localRecordStore.addRecord(arrayOfByte2, 0, arrayOfByte2.length);
        for (int i = 0; i < names.length; i++) {
          names[i] = "empty";
        }
        for (int j = 0; j < scores.length; j++) {
          scores[j] = "0";
        }
        for (int k = 0; k < names.length; k++)
        {
          arrayOfByte1 = names[k].getBytes();
          localRecordStore.addRecord(arrayOfByte1, 0, arrayOfByte1.length);
          byte[] arrayOfByte5 = scores[k].getBytes();
          localRecordStore.addRecord(arrayOfByte5, 0, arrayOfByte5.length);
        }
        byte[] arrayOfByte4 = new byte[2 + names.length * 2];
        arrayOfByte4[0] = ((byte)playerName.length());
        arrayOfByte4[1] = ((byte)password.length());
        for (int m = 0; m < names.length; m++)
        {
          arrayOfByte4[(2 + m * 2)] = ((byte)names[m].length());
          arrayOfByte4[(2 + m * 2 + 1)] = ((byte)scores[m].length());
        }
        localRecordStore.addRecord(arrayOfByte4, 0, arrayOfByte4.length);
      }
      else
      {
        byte[] data = localRecordStore.getRecord(3 + names.length * 2);
        byte dataLen = data[0];
        
        byte[] userNameBuf = localRecordStore.getRecord(1);
        playerName = new String(userNameBuf);
        playerName = playerName.substring(0, dataLen);
        
        localRecordStore.getRecord(2);
        for (int i = 0; i < names.length; i++)
        {
          byte[] nameBuf = localRecordStore.getRecord(3 + i * 2);
          names[i] = new String(nameBuf);
          names[i] = names[i].substring(0, data[(2 + i * 2)]);
          
          byte[] scoreBuf = localRecordStore.getRecord(3 + i * 2 + 1);
          scores[i] = new String(scoreBuf);
          scores[i] = scores[i].substring(0, data[(2 + i * 2 + 1)]);
        }
      }
      
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException) {}
  }
  
  public final void startSubmit(int paramInt1, int paramInt2)
  {
    if (integrityKey13 != Guard.keys[13]) {
      return;
    }
    this.fieldFocus = 0;
    this.page = (this.tick = this.mode = 0);
    this.gameId = paramInt1;
    this.score = paramInt2;
    this.running = true;
    new Thread(this).start();
    this.insertIndex = (this.names.length + 1);
    for (int i = this.names.length; i > 0; i--) {
      if (paramInt2 > Integer.parseInt(this.scores[(i - 1)])) {
        this.insertIndex = i;
      }
    }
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
  
  public final void startView(int paramInt)
  {
    if (integrityKey12 != Guard.keys[12]) {
      return;
    }
    this.gameId = paramInt;
    this.fieldFocus = 0;
    this.page = (this.tick = this.mode = 0);
    this.uploadMode = false;
    this.running = true;
    new Thread(this).start();
    this.display.setCurrent(this);
  }
  
  public final void paint(Graphics paramGraphics)
  {
    if (integrityKey10 != Guard.keys[10]) {
      return;
    }
    paramGraphics.setColor(8623811);
    paramGraphics.fillRect(0, 0, this.width, this.height + 20);
    paramGraphics.setColor(0);
    paramGraphics.setFont(font);
    int i;
    int j;
    switch (this.mode)
    {
    case 0: 
      paramGraphics.setColor(this.highlightColor);
      paramGraphics.drawString("\u672c\u5730\u79ef\u5206\u699c", this.width / 2, 4, 17);
      for (i = this.page * this.rowsPerPage; (i < 5) && (i < this.page * this.rowsPerPage + this.rowsPerPage); i++)
      {
        paramGraphics.setColor(this.highlightColor);
        paramGraphics.fillRect(5, 32 + (i - this.page * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4 + 12);
        paramGraphics.setColor(1191025);
        paramGraphics.drawRect(5, 32 + (i - this.page * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4 + 12);
        paramGraphics.setColor(0);
        paramGraphics.drawString("" + (i + 1), 8, 39 + (i - this.page * this.rowsPerPage) * this.rowHeight, 20);
        
        paramGraphics.setColor(0);
        paramGraphics.drawString(this.names[i], this.width / 2 + 7, 34 + (i - this.page * this.rowsPerPage) * this.rowHeight, 17);
        
        paramGraphics.drawString(this.scores[i], this.width / 2 + 7, 32 + this.rowHeight / 2 + (i - this.page * this.rowsPerPage) * this.rowHeight, 17);
      }
      if (this.page > 0) {
        drawArrow(this.width / 2, 23 + this.tick % 3, paramGraphics, true);
      }
      if (this.page < 4 / this.rowsPerPage) {
        drawArrow(this.width / 2, 20 + this.rowsPerPage * 40 + 16 - this.tick % 3, paramGraphics, false);
      }
      if (this.uploadMode) {
        drawButton(20, this.height - 22, "\u4e0a\u4f20", paramGraphics);
      } else {
        drawButton(20, this.height - 22, "\u67e5\u770b", paramGraphics);
      }
      drawButton(this.width - 20 - 9, this.height - 22, "\u8fd4\u56de", paramGraphics);
      
      break;
    case 1: 
      paramGraphics.drawString("\u9ad8\u5206\uff01", 20, 10, 20);
      paramGraphics.drawString("\u8bf7\u8f93\u5165\u59d3\u540d:", 20, 30, 20);
      if (this.fieldFocus == 0)
      {
        paramGraphics.setColor(16316664);
        paramGraphics.fillRect(5, 50, this.width - 10, 20);
      }
      else
      {
        paramGraphics.setColor(13359346);
        paramGraphics.fillRect(5, 50, this.width - 10, 20);
      }
      drawButton(25, this.height - 22, "\u786e\u5b9a", paramGraphics);
      drawButton(this.width - 20 - 9, this.height - 22, "\u53d6\u6d88", paramGraphics);
      
      paramGraphics.setColor(0);
      paramGraphics.drawString(this.playerName, this.width / 2, 50, 17);
      break;
    case 2: 
      paramGraphics.drawString("\u6b63\u5728\u4e0a\u4f20\u6210\u7ee9", this.width / 2, this.height / 2 - 30, 17);
      paramGraphics.drawString("\u8bf7\u7a0d\u5019.....", this.width / 2, this.height / 2, 17);
      break;
    case 3: 
      paramGraphics.drawString("\u6b63\u5728\u67e5\u8be2\u9ad8\u5206", this.width / 2, this.height / 2 - 30, 17);
      paramGraphics.drawString("\u8bf7\u7a0d\u5019.....", this.width / 2, this.height / 2, 17);
      break;
    case 4: 
      if (!this.online)
      {
        for (i = 0; i < this.lines.length; i++)
        {
          paramGraphics.drawString(this.lines[i], this.width / 2 + this.scrollX, this.height / 2 - 50 + i * 32, 17);
        }
      }
      else
      {
        paramGraphics.setColor(this.highlightColor);
        paramGraphics.drawString("\u7f51\u7edc\u79ef\u5206\u699c", this.width / 2, 4, 17);
        for (j = this.page * this.rowsPerPage; (j < this.displayCount + 1) && (j < this.page * this.rowsPerPage + this.rowsPerPage); j++)
        {
          paramGraphics.setColor(this.highlightColor);
          paramGraphics.fillRect(5, 32 + (j - this.page * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4);
          
          paramGraphics.setColor(1191025);
          paramGraphics.drawRect(5, 32 + (j - this.page * this.rowsPerPage) * this.rowHeight, this.width - 10, this.rowHeight - 4);
          
          paramGraphics.setColor(0);
          paramGraphics.drawString(this.lines[(j * 3)], 8 + this.scrollX, 39 + (j - this.page * this.rowsPerPage) * this.rowHeight, 20);
          
          paramGraphics.setColor(0);
          paramGraphics.drawString(this.lines[(j * 3 + 1)], this.width / 2 + 7 + this.scrollX, 34 + (j - this.page * this.rowsPerPage) * this.rowHeight, 17);
          
          paramGraphics.drawString(this.lines[(j * 3 + 2)], this.width / 2 + 7 + this.scrollX, 32 + this.rowHeight / 2 + (j - this.page * this.rowsPerPage) * this.rowHeight, 17);
        }
        if (this.page > 0) {
          drawArrow(this.width / 2, 23 + this.tick % 3, paramGraphics, true);
        }
        if (this.page < this.displayCount / this.rowsPerPage) {
          drawArrow(this.width / 2, 20 + this.rowsPerPage * 40 + 16 - this.tick % 3, paramGraphics, false);
        }
      }
      
      drawButton(this.width / 2, this.height - 22, "\u786e\u5b9a", paramGraphics);
    }
    paramGraphics.setColor(1191025);
    paramGraphics.drawRect(0, 0, this.width - 1, this.height - 1);
    paramGraphics.drawRect(1, 1, this.width - 3, this.height - 3);
  }
  
  private static void drawButton(int paramInt1, int paramInt2, String paramString, Graphics paramGraphics)
  {
    if (integrityKey12 != Guard.keys[12]) {
      return;
    }
    paramGraphics.setColor(1191025);
    paramGraphics.fillRect(paramInt1 - 17, paramInt2 - 1 - 6, 43, 26);
    paramGraphics.setColor(16777215);
    paramGraphics.drawRect(paramInt1 - 17, paramInt2 - 2 - 6, 43, 26);
    
    paramGraphics.drawString(paramString, paramInt1 + 5, paramInt2 - 6 + 1, 17);
  }
  
  public final void keyPressed(int paramInt)
  {
    if (integrityKey11 != Guard.keys[11]) {
      return;
    }
    this.keyCode = paramInt;
    this.gameAction = getGameAction(paramInt);
  }
  
  public final void run()
  {
    if (integrityKey12 != Guard.keys[12]) {
      return;
    }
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
      serviceRepaints();
      i = this.mode;
      switch (this.mode)
      {
      case 0: 
        if ((this.gameAction == 1) && (this.page > 0)) {
          this.page -= 1;
        }
        if ((this.gameAction == 6) && (this.page < 4 / this.rowsPerPage)) {
          this.page += 1;
        }
        if ((this.keyCode == -7) || (this.keyCode == 7))
        {
          this.running = false;
          GameCanvas.paused = false;
          this.display.setCurrent(this.previous);
        }
        if ((this.gameAction == 8) || (this.keyCode == -6) || (this.keyCode == 6)) {
          if (this.uploadMode) {
            this.mode = 2;
          } else {
            this.mode = 3;
          }
        }
        break;
      case 1: 
        if (this.gameAction == 5) {
          this.fieldFocus = ((this.fieldFocus + 1) % 2);
        }
        if (this.gameAction == 2) {
          this.fieldFocus = ((this.fieldFocus + 1) % 2);
        }
        if ((this.keyCode == -7) || (this.keyCode == 7)) {
          this.mode = 0;
        }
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
            RecordStore localRecordStore = RecordStore.openRecordStore("score_send", true);
            
            localRecordStore.getNumRecords();
            byte[] arrayOfByte1 = this.playerName.getBytes();
            localRecordStore.setRecord(1, arrayOfByte1, 0, arrayOfByte1.length);
            byte[] arrayOfByte2 = this.password.getBytes();
            localRecordStore.setRecord(2, arrayOfByte2, 0, arrayOfByte2.length);
            for (i = 0; i < this.names.length; i++)
            {
              arrayOfByte1 = this.names[i].getBytes();
              localRecordStore.setRecord(3 + i * 2, arrayOfByte1, 0, arrayOfByte1.length);
              
              byte[] arrayOfByte5 = this.scores[i].getBytes();
              localRecordStore.setRecord(4 + i * 2, arrayOfByte5, 0, arrayOfByte5.length);
            }
            byte[] arrayOfByte4 = new byte[2 + this.names.length * 2];
            arrayOfByte4[0] = ((byte)this.playerName.length());
            arrayOfByte4[1] = ((byte)this.password.length());
            for (i = 0; i < this.names.length; i++)
            {
              arrayOfByte4[(2 + i * 2)] = ((byte)this.names[i].length());
              
              arrayOfByte4[(2 + i * 2 + 1)] = ((byte)this.scores[i].length());
            }
            localRecordStore.setRecord(2 + this.names.length * 2 + 1, arrayOfByte4, 0, arrayOfByte4.length);
            localRecordStore.closeRecordStore();
          }
          catch (Exception localException) {}
          this.mode = 0;
        }
        if (this.gameAction == 8)
        {
          this.nameField = new TextField("\u59d3\u540d:", this.playerName, 8, 0);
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
          String str2 = "";
          if (this.mode == 2)
          {
            this.requestBody = ("userName=" + this.playerName + "&userPass=" + this.password);
            httpPost(this.signupPath, this.requestBody);
            
            this.requestBody = ("gameId=" + this.gameId + "&userName=" + this.playerName + "&userPass=" + this.password + "&userScore=" + this.score);
            
            str2 = httpPost(this.submitPath, this.requestBody);
          }
          this.requestBody = ("gameId=" + this.gameId + "&top=" + this.topCount);
          
          String str1 = httpPost(this.chartPath, this.requestBody);
          
          this.lines = new String[this.topCount * 4];
          int i1 = 0;
          int i2 = 0;
          int i3;
          if (str1.length() >= 3)
          {
            // the chart reply is a space-separated list: rank, name, score per entry
            i1 = str1.indexOf(' ');
            i3 = 0;
            while (i1 <= str1.length() - 1)
            {
              this.lines[i3] = str1.substring(i2, i1);
              str1 = str1.substring(i1 + 1);
              i1 = str1.indexOf(' ');
              if ((i1 == -1) || (i3 + 1 >= this.lines.length)) {
                break;
              }
              i3++;
            }
            this.uploadMode = false;
            this.displayCount = (i3 / 3);
            if (this.displayCount > this.topCount - 1) {
              this.displayCount = (this.topCount - 1);
            }
            if (this.mode == 2)
            {
              this.displayCount += 1;
              this.lines[(this.displayCount * 3)] = "";
              this.lines[(this.displayCount * 3 + 1)] = "\u60a8\u7684\u6392\u540d\uff1a";
              this.lines[(this.displayCount * 3 + 2)] = ("\u7b2c " + str2);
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
        catch (Exception localException2)
        {
          this.lines = new String[3];
          this.lines[0] = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25";
          this.lines[1] = "\u8bf7\u68c0\u67e5\u624b\u673a\u8bbe\u7f6e\uff0c";
          this.lines[2] = "\u7136\u540e\u518d\u8bd5\uff01";
          
          this.online = false;
        }
        this.mode = 4;
        this.nextMode = 0;
        
        break;
      case 4: 
        if ((this.gameAction == 8) || (this.keyCode == -6) || (this.keyCode == 6)) {
          this.mode = this.nextMode;
        }
        if ((this.gameAction == 1) && (this.page > 0)) {
          this.page -= 1;
        }
        if ((this.gameAction == 6) && (this.page < this.displayCount / this.rowsPerPage)) {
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
      catch (Exception localException1) {}
    }
    this.running = true;
  }
  
  private String httpPost(String paramString1, String paramString2)
    throws Exception
  {
    if (integrityKey10 != Guard.keys[10]) {
      return null;
    }
    // the system property score.server, where set, replaces the fixed server address
    String server = System.getProperty("score.server");
    this.connection = ((HttpConnection)Connector.open((server != null ? server : "http://10.0.0.172:80") + paramString1));
    try
    {
      this.connection.setRequestMethod("POST");
    
      this.connection.setRequestProperty("X-Online-Host", "scores.example:80");
    
      this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    
      this.connection.setRequestProperty("Connection", "close");
      this.connection.setRequestProperty("Pragma", "no-cache");
      OutputStream localOutputStream = this.connection.openOutputStream();
    
      localOutputStream.write(paramString2.getBytes());
      localOutputStream.close();
      this.input = this.connection.openInputStream();
      byte[] arrayOfByte1 = new byte[1000];
      int i = 0;
      while (i < arrayOfByte1.length)
      {
        int j = this.input.read();
        if (-1 == j) {
          break;
        }
        arrayOfByte1[i] = ((byte)j);
        i++;
      }
      byte[] arrayOfByte2 = new byte[i];
      for (int k = 0; k < arrayOfByte2.length; k++) {
        arrayOfByte2[k] = arrayOfByte1[k];
      }
      String str = new String(arrayOfByte2);
    
      return str.substring(0, i);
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
    String str = this.nameField.getString();
    boolean bool = true;
    if (str.length() == 0) {
      bool = false;
    }
    for (int i = 0; i < str.length(); i++)
    {
      char c = str.charAt(i);
      if (((c < '0') || (c > '9')) && ((c < 'a') || (c > 'z')) && ((c < 'A') || (c > 'Z'))) {
        bool = false;
      }
    }
    if (!bool)
    {
      Alert localAlert = new Alert("\u9519\u8bef\uff01", "\u7528\u6237\u540d\u53ea\u80fd\u7531\u82f1\u6587\u5b57\u6bcd\u548c\u6570\u5b57\u7ec4\u6210\uff0c\u8bf7\u6b63\u786e\u8f93\u5165\u60a8\u7684\u7528\u6237\u540d\uff0c\u7136\u540e\u518d\u8bd5\uff01", null, null);
      
      localAlert.setTimeout(2000);
      this.display.setCurrent(localAlert);
    }
    return bool;
  }
  
  public final void commandAction(Command paramCommand, Displayable paramDisplayable)
  {
    if (integrityKey10 != Guard.keys[10]) {
      return;
    }
    if (paramCommand == this.okCommand)
    {
      if (validateName())
      {
        this.playerName = this.nameField.getString();
        this.display.setCurrent(this);
        this.nameForm = null;
      }
    }
    else if (paramCommand == this.cancelCommand)
    {
      this.display.setCurrent(this);
      this.nameForm = null;
    }
  }
  
  private static void drawArrow(int paramInt1, int paramInt2, Graphics paramGraphics, boolean paramBoolean)
  {
    if (integrityKey12 != Guard.keys[12]) {
      return;
    }
    if (paramBoolean == true)
    {
      paramGraphics.fillRect(paramInt1, paramInt2, 1, 1);
      paramGraphics.fillRect(paramInt1 - 1, paramInt2 + 1, 3, 1);
      paramGraphics.fillRect(paramInt1 - 1, paramInt2 + 2, 3, 1);
      paramGraphics.fillRect(paramInt1 - 2, paramInt2 + 3, 5, 1);
    }
    else
    {
      paramGraphics.fillRect(paramInt1, paramInt2, 1, 1);
      paramGraphics.fillRect(paramInt1 - 1, paramInt2 - 1, 3, 1);
      paramGraphics.fillRect(paramInt1 - 1, paramInt2 - 2, 3, 1);
      paramGraphics.fillRect(paramInt1 - 2, paramInt2 - 3, 5, 1);
    }
  }
}
