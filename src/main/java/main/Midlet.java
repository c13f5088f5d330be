package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    private GameCanvas canvas;
    private Thread t;
    static Midlet instance;
    public Midlet() {
        instance=this;
        canvas = new GameCanvas();
    }

    /**
     * startApp runs again after every resume, and the null check keeps a single drawing thread.
     */
    protected void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        //поток запускается здесь: в конструкторе эмулятор ещё не знает мидлет и не находит картинки
        if (t == null) {
            t = new Thread(canvas);//новый поток для вывода на экран
            t.start();//запускаем поток отрисовки
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

}
