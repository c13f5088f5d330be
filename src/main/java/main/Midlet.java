package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    private GameCanvas canvas;
    static Midlet instance;
    public Midlet() {
        instance=this;
        canvas = new GameCanvas();
        Thread t = new Thread(canvas);//новый поток для вывода на экран
        t.start();//запускаем поток отрисовки
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean arg0) {
    }

}
