package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so only one dialog exists at a time. init must run before any show or load
 * method, because they read font and canvas.
 */
public final class Dialog {
    /**изображение кнопок */
    private static Image yesImage, noImage;
    /**позиция кнопок X,Y */
    private static int noX, noY, yesX, yesY;
    /**массив - число строк, первая видимая строка, число видимых строк, затем пары начало/длина каждой строки текста */
    private static int[] lineSpans;
    /**массив - символы выводимого текста */
    private static char[] text;
    private static Font font;
    private static Canvas canvas;
     /**высота текстовой строки на экране, ширина, высота окна диалога */
    private static int lineHeight = 0, boxWidth = 0, boxHeight = 0;
    /**коорд угла диалогового окна*/
    private static int boxX = 0, boxY = 0;
    /**выбранный пункт диалогового окна(списка) */
    private static int selected = 0;
    /**массив - строки пунктов списка  */
    private static String[] items = null;
    /** массив - ширина строки на экране, пунктов списка  */
    private static int[] itemWidths = null;
    /**первая видимая строка списка и число видимых строк */
    private static int firstVisible = 0, visibleCount = 0;
    /**кадры подсветки - для мерцания */
    private static int highlightFrames = 8;
    /**массив строк для мультиязычности  */
    private static String[] strings = null;

    /**если true, то диалоговое окно видно */
    public static boolean showing = false;
    /**если true, то диалоговое окно в режиме списка, иначе в режиме вывода текста*/
    public static boolean listMode = false;
    /** режим кнопки 0-закрыть, 1-да*/
    public static int buttonMode = 0;
    /**выводимая картинка  */
    public static Image image = null;
    /**
    * инициализация диалогового окна
    */
    public static void init(Font f, Canvas c) {
        font = f;
        canvas = c;
        try {
            if(yesImage == null) {
                //изображение ДА
                yesImage = Image.createImage("/yes.png");
                //изображение НЕТ
                noImage = Image.createImage("/no.png");
            }
            //коорд кнопок
            yesX=0;
            // Button positions are recomputed on every call even though the images load only once,
            // so calling init again with another canvas moves the buttons.
            yesY = canvas.getHeight() - yesImage.getHeight();
            noX = canvas.getWidth() - yesImage.getWidth();
            noY = canvas.getHeight() - noImage.getHeight();
        }  catch (Exception ex) { ex.printStackTrace();}
    }

    /**
     * Resource format: a short holding the string count, then that many modified UTF-8 strings.
     * Errors are only printed, which can leave strings partly filled or unset.
     */
    public static void loadStrings(String name) {
        try {
            DataInputStream dis = new DataInputStream(canvas.getClass().getResourceAsStream(name));
            strings = new String[dis.readShort()];
             for (int count = 0; count < strings.length; count++) {
                strings[count] = dis.readUTF();
            }
            dis.close();
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Throws if loadStrings has not filled strings or if the index is out of range.
     */
    public static String getString(int index) {
        return strings[index];
    }
    /**
    * показ списка на экране диалога
    * @param list     массив пунктов меню
    * @param selected выбранный пункт меню
    */
    static void showMenu(String[] list, int selected) {
        image = null;
        listMode = true;
        Dialog.items = list;
        Dialog.selected = selected;
        itemWidths = new int[list.length];
        for (int count = 0; count < items.length; count++) {
            itemWidths[count] = font.stringWidth(items[count]);
        }

        // Forty pixels of screen height are kept outside the list. For example, a 320-pixel screen
        // with a 16-pixel font (lineHeight 20) shows 14 items. boxX is not set here; items are
        // centred across the full canvas width instead.
        boxWidth = canvas.getWidth();
        //высота строки с учетом интервала между ними
        lineHeight = font.getHeight() + 4;

        // сколько может влезть на экран строк
        int maxItems = (canvas.getHeight() - 40) / lineHeight;
       //заполнение всего окна диалога
        visibleCount = Math.min(maxItems, items.length);
        //новый список показывается с первой строки
        firstVisible = 0;
        boxHeight = visibleCount * lineHeight;
        boxY = (canvas.getHeight() - boxHeight) / 2;
        //отрисовать окно сообщения
        showing = true;
    }

    /**
    * показ текста на экране диалога
    * @param string вывод на диалоговое окно текста
    */
    static void showText(String string)
    {
       image = null;
       listMode = false;
       //перекодировка строки в массив символов
       text = string.toCharArray();
       int len = text.length;
       // Lines are wrapped to the canvas width minus 20 pixels. Each finished line is written as a
       // start/length pair into the byte stream. count must equal the number of pairs, because
       // exactly count pairs are read back below.
       int lineStart = 0, lastSpace = 0, count = 0, lineWidth = canvas.getWidth() - 20;
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       DataOutputStream dos = new DataOutputStream(baos);
       try {
          for (int charCount = 0; charCount<len; charCount++) {
             char c = text[charCount];
             // The latest space is kept as the preferred break point.
             if(c==' ')
             {
                 lastSpace = charCount;
            }
            int lineLen = 0;
            //ширина текущей строки на экране
            if(charCount < len-1)
            {
                lineLen = font.stringWidth(new String(text, lineStart, charCount-lineStart+1));
            }
            else
            {
                // On the last character, the measured width leaves that character out.
                lineLen = font.stringWidth(new String(text, lineStart, charCount-lineStart));
            }
            //новая строка
            if(c=='|'){
                // начало строки
                dos.writeInt(lineStart);
                // длина строки
                dos.writeInt(charCount-lineStart);
                // After a forced break at '|', the bar belongs to neither line, and the next line
                // starts just after it.
                lineStart = charCount + 1;
                lastSpace = charCount + 1;
                lineLen = 0;
                //счетчик строк
                count++;
            }
            // A trailing '|' produces a final empty line here, because the forced break has
            // already moved lineStart to the end of the text.
            if(charCount == len-1){
                // начало строки
                dos.writeInt(lineStart);
                // длина строки
                dos.writeInt(charCount+1-lineStart);
                //счетчик строк
                count++;
            }
            // переполнение - перенос строки
            if (lineLen > lineWidth) {
               // With no space since the line start, the break falls before the current character,
               // which begins the next line.
               if(lastSpace==lineStart)// в строке нет пробела - перенос по символу
               {
                   //счетчик строк
                   count++;
                   dos.writeInt(lineStart);
                   dos.writeInt(charCount-lineStart);
                   lineStart = charCount;
                   lastSpace = charCount;
               }
               else
               {
                 //счетчик строк
                 count++;
                 // Breaking at the last space drops the space itself; the next line starts right
                 // after it.
                 dos.writeInt(lineStart);
                 dos.writeInt(lastSpace-lineStart);
                 lineStart = lastSpace +1;
                 lastSpace++;

               }
            }
         }


        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(baos.toByteArray()));
           // сколько строк получилось в документе
           lineSpans = new int[count * 2 + 3];
           // Layout: [0] line count, [1] first visible line, [2] visible line count, then a
           // start/length pair per line. Two lines give an array of 7. An empty string gives count
           // 0 and only the three header slots.
           lineSpans[0] = count;

           // текущая строка
           lineSpans[1] = 0;
           // сколько строк влезает на диалог
           lineSpans[2] = 0;
           for (int c = 0; c < count; c++) {
              // начало строки
              lineSpans[3 + c * 2] = dis.readInt();
              // длина строки
              lineSpans[4 + c * 2] = dis.readInt();
           }
          baos.close();
          dos.close();
          dis.close();
       }
       catch(Exception ex) {ex.printStackTrace();}

       // The box is as wide as the widest wrapped line, not the whole screen.
       int maxWidth = 0;
       int lh = font.getHeight();
       for (int c = 0; c < lineSpans[0]; c++) {
          String line = new String(text, lineSpans[3+c*2], lineSpans[4+c*2]);
          int len2 = font.stringWidth(line);
          if (len2 > maxWidth)
          {
              maxWidth = len2;

          }
       }
       //есть место для отображения N строк  на экране
       int screen = canvas.getHeight();
       // This uses the same 40-pixel reserve as the list, but text lines get no extra spacing.
       screen = screen - 40;
       int linesPerScreen = screen / lh;

       // сколько строк видно на экране
       lineSpans[2] = Math.min(lineSpans[0], linesPerScreen);

       // получаем данные позиции и размера диалогового окна
       lineHeight = font.getHeight();
       // The extra 4 pixels give a 2-pixel margin on each side, matching the boxX + 2 and boxY + 2
       // text offsets in paint.
       boxWidth = maxWidth + 4;
      boxHeight = lineSpans[2] * lineHeight + 4;
      //окно по центру экрана
      boxX = (canvas.getWidth() - boxWidth) / 2;
      boxY = (canvas.getHeight() - boxHeight) / 2;
      showing = true;
   }

   public static void moveDown()
   {
       //если идет показ изображения
       if(image!=null)return;
       if(!listMode){
            //прокрутка на линию вниз
           lineSpans[1]++;
           //вышли за нижний край
           if(lineSpans[1] + lineSpans[2] > lineSpans[0]) {
              // Clamping here keeps the last page full. The result is never negative, because [2]
              // is at most [0].
              lineSpans[1] = lineSpans[0] - lineSpans[2];
              return;
           }
       }
       else {
          // This moves only the selection; paint shifts the visible window to follow it.
          selected++;//переводим в списке вниз на один пункт
          //ушли за нижнюю границу
          if(selected >= items.length) {
             selected = items.length - 1;
             return;
          }
          //перезапуск анимации подсветки
          highlightFrames = 8;
       }
   }

   public static void moveUp()
   {
       //если идет показ изображения
       if(image!=null)return;
       if (!listMode) {
          //прокрутка на линию вверх
          lineSpans[1]--;
           //ушли за верхний край
          if (lineSpans[1] < 0) {
             lineSpans[1] = 0;
             return;
          }
       }
       else {
          selected--;//переводим в списке вверх на один пункт
          //ушли за верхнюю границу
          if(selected < 0) {
             selected = 0;
             return;
          }
          //перезапуск анимации подсветки
          highlightFrames = 8;
       }
   }

   /**
    * selected is not reset, so the last choice is returned again until the next showMenu.
    */
   public static int close() {
      showing = false;
      lineSpans=null;
      text=null;
      items=null;
      itemWidths=null;
      return selected;//возвращаем что выбрано в списке
   }

   /**
   * показ изображения в диалоговом окне
   * @param path путь
   * @param mode режим показа диалогового окна(да нет или только да)
   */
   public static void showImage(String path, int mode)
   {
       //режим кнопки
       buttonMode = mode;
       //значение определяет режимы диалогового окна(кнопка закрыть) или (да нет)
       showing = true;
       listMode = false;
       // If loading fails, the exception is ignored and image keeps its previous value.
       try {
          image = Image.createImage(path);
       }
       catch(Exception ex){}
   }

   public static void paint(Graphics g) {
      // An image covers the whole screen and takes priority over list and text modes.
      if(image!=null)
      {
          g.setColor(0);
          //рисуем черный экран
          int cx = canvas.getWidth();
          int cy = canvas.getHeight();
          g.fillRect(0, 0, cx, cy);
          //наложение изображения
          g.drawImage(image, cx>>1, cy>>1, Graphics.HCENTER | Graphics.VCENTER);
          g.drawImage(yesImage, yesX, yesY, Graphics.TOP | Graphics.LEFT);
          if(buttonMode==1)//кнопки да и нет
          g.drawImage(noImage, noX, noY, Graphics.TOP | Graphics.LEFT);
      }
      else {
          if(listMode) {
              //выбранный пункт выше видимой области
              if(selected < firstVisible)
              {
                  firstVisible = selected;
              }
              //выбранный пункт ниже видимой области
              if(firstVisible + visibleCount <= selected) {
                 // The window scrolls so the selected item becomes its last visible row. For
                 // example, visibleCount 5 and selected 7 give firstVisible 3.
                 firstVisible = selected - visibleCount + 1;
              }
              //установка белого цвета текста
              g.setColor(0xffffff);
              for(int count = 0; count < visibleCount; count++)
              {
                 int itemNumber = count + firstVisible;
                 //центрирование
                 int itemX = (boxWidth - itemWidths[itemNumber]) / 2;
                 //вертикальная позиция пункта
                 int itemY = count * lineHeight + boxY;

                 int shift=0;
                 if(itemNumber == selected) {
                    //цвет подсветки
                    g.setColor(0xff00);
                    // shift is 0+1+...+(highlightFrames-1). That gives 28 at 8 frames, then 21,
                    // 15, 10, 6, 3, 1 and 0, so the corner frame shrinks onto the item over eight
                    // repaints.
                    if(highlightFrames==0){
                        shift=0;
                    }
                    else{
                        int x=0;
                        //расхождение рамки подсветки
                        for(int ci=0;ci<highlightFrames;ci++){
                            x+=ci;
                        }
                        shift=x;
                    }
                    // Frames are counted per paint, so the animation speed depends on how often
                    // the canvas repaints.
                    if(highlightFrames > 0) highlightFrames--;

                    //углы рамки подсветки
                    int left = itemX - 2 - shift;
                    int top = itemY - 2 - shift;
                    int right = itemX + 2 + shift + itemWidths[itemNumber];
                    int bottom = itemY - 2 + shift + lineHeight;

                    //уголки рамки подсветки
                    g.drawLine(left, top, left + 5, top );
                    g.drawLine(left, top, left, top + 5);
                    g.drawLine(right, top, right - 5, top);
                    g.drawLine(right, top, right - 0, top + 5);
                    g.drawLine(left, bottom, left + 5, bottom);
                    g.drawLine(left, bottom, left, bottom - 5);
                    g.drawLine(right, bottom, right - 5, bottom);
                    g.drawLine(right, bottom, right, bottom - 5);
                    //зеленый цвет текста
                    g.setColor(0xff00);
                }
                g.drawString(items[itemNumber], itemX, itemY, Graphics.TOP | Graphics.LEFT);
                //вернули белый цвет
                if(itemNumber == selected){
                   g.setColor(0xffffff);
                }
            }
            // Arrows above and below the box mark items scrolled out of view.
            if(firstVisible> 0) {
                    g.setColor(0xff00);
                    //стрелочка в центре диалогового окна
                    int cx = boxWidth / 2 - 2;
                    int cy = boxY - 2;
                    g.drawLine(cx, cy, cx + 5, cy);
                    cy--;
                    cx++;
                    g.drawLine(cx, cy, cx + 3, cy);
                    cy--;
                    cx++;
                    g.drawLine(cx, cy, cx + 1, cy);
                }
                if(firstVisible + visibleCount < items.length) {
                    g.setColor(0xff00);
                    int cx = boxWidth / 2 - 2;
                    int cy = boxY + boxHeight + 2;
                    g.drawLine(cx, cy, cx + 5, cy);
                    cy++;
                    cx++;
                    g.drawLine(cx, cy, cx + 3, cy);
                    cy++;
                    cx++;
                    g.drawLine(cx, cy, cx + 1, cy);
                }
                //рисуем нет
                g.drawImage(noImage, noX, noY, Graphics.TOP | Graphics.LEFT);
                //рисуем да
                g.drawImage(yesImage, yesX, yesY, Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.setColor(0xaaaaaa);
                g.fillRect(boxX, boxY, boxWidth, boxHeight);
                g.setColor(0xffffff);
                //граница диалогового окна
                g.drawRect(boxX, boxY, boxWidth, boxHeight);
                g.setColor(0); // цвет строки
                // Rows are taken from lineSpans[1] onward. moveDown and moveUp keep lineSpans[1] +
                // lineSpans[2] within the line count, so row stays inside the pairs.
                for (int count = 0; count < lineSpans[2] ; count++)
                {
                    int row = lineSpans[1] + count;
                    //вывод строки из массива в строку экрана
                    g.drawString(new String(text, lineSpans[3 + row * 2], lineSpans[4 + row * 2]),
                    boxX + 2, boxY + 2 + count * lineHeight, Graphics.TOP | Graphics.LEFT);
                }
                if (lineSpans[1] > 0) {
                    g.setColor(0xffffff);
                    int cx = boxX + boxWidth / 2;
                    int cy = boxY - 2;
                    g.drawLine(cx, cy, cx + 5, cy);
                    cy--;
                    cx++;
                    g.drawLine(cx, cy, cx + 3, cy);
                    cy--;
                    cx++;
                    g.drawLine(cx, cy, cx + 1, cy);
                }
                if (lineSpans[1] + lineSpans[2] < lineSpans[0]) {
                    g.setColor(0xffffff);
                    int cx = boxX + boxWidth / 2;
                    int cy = boxY + boxHeight + 2;
                    g.drawLine(cx, cy, cx + 5, cy);
                    cy++;
                    cx++;
                    g.drawLine(cx, cy, cx + 3, cy);
                    cy++;
                    cx++;
                    g.drawLine(cx, cy, cx + 1, cy);
                }
                g.drawImage(yesImage, yesX, yesY, Graphics.TOP | Graphics.LEFT);
                if(buttonMode==1)//кнопки да и нет
                    g.drawImage(noImage, noX, noY, Graphics.TOP | Graphics.LEFT);
            }
        }
   }
}
