import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for tests: MicroEmulator, headless, with record stores in memory, booted once per
 * test JVM. Keys and paints run on the display's event thread, as on a phone, so they take turns
 * with the paints that the emulator makes for a canvas's repaint().
 */
final class Phone
{
    private static boolean booted = false;
    private static MIDlet midlet;

    private interface Job
    {
        void run() throws Exception;
    }

    /** A Random whose nextInt() always returns value. */
    static final class Fixed extends Random
    {
        private final int value;

        Fixed(int value)
        {
            this.value = value;
        }

        public int nextInt()
        {
            return value;
        }
    }

    /** Makes a MIDlet of the class, as the running one, with empty record stores. */
    static synchronized <T extends MIDlet> T create(Class<T> type) throws Exception
    {
        if(!booted)
        {
            Headless.main(new String[] {"--appclassloader", "system"});
            booted = true;
        }
        MIDletBridge.getRecordStoreManager().deleteStores();
        // MIDlet's constructor joins the calling thread's context: give it a new one.
        MIDletBridge.setThreadMIDletContext(null);
        T created = type.newInstance();
        MIDletBridge.setCurrentMIDlet(created);
        midlet = created;
        return created;
    }

    /** Runs startApp on this thread, as the emulator does, and waits for its setCurrent. */
    static void start(MIDlet started) throws Exception
    {
        MIDletBridge.getMIDletAccess(started).startApp();
        current();
    }

    /**
     * Starts the game behind the trial check (TryHerosQuest) and ends its thread, so that each
     * paint is one frame of the test's own.
     */
    static GameCanvas game() throws Exception
    {
        return game(null);
    }

    /** As game(), with the ints of a save record put in the record store "s" first, if given. */
    static GameCanvas game(int[] record) throws Exception
    {
        TryHerosQuest started = create(TryHerosQuest.class);
        if(record != null)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(int i = 0; i < record.length; i++)
            {
                out.writeInt(record[i]);
            }
            RecordStore store = RecordStore.openRecordStore("s", true);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
        }
        start(started);
        GameCanvas canvas = started.gameScreen;
        Thread thread = canvas.gameThread;
        canvas.gameThread = null;
        thread.join();
        current();
        return canvas;
    }

    /** As game(record), then paints the intro until the title (screenState 2) shows. */
    static GameCanvas title(int[] record) throws Exception
    {
        GameCanvas canvas = game(record);
        for(int i = 0; i < 60 && canvas.screenState != 2; i++)
        {
            paint(canvas);
        }
        if(canvas.screenState != 2)
        {
            throw new AssertionError("the title did not show, screenState " + canvas.screenState);
        }
        return canvas;
    }

    /**
     * A save record (the layout of buildSaveData(1)): the hero at a level on cell [row][col] of a
     * screen of an area, with sword 0 owned (r[14]) and in hand (r[22]); the other ints 0.
     */
    static int[] record(int area, int screen, int row, int col, int level)
    {
        int[] r = new int[32];
        r[0] = 1001;
        r[1] = 11;
        r[2] = level << 8;
        r[9] = screen << 4 | area;
        r[10] = row << 8 | col;
        r[14] = 1 << 10;
        r[22] = 1 << 12;
        return r;
    }

    /** The 32 ints of the last record in the record store "s". */
    static int[] stored() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("s", false);
        byte[] bytes = store.getRecord(store.getNumRecords());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        store.closeRecordStore();
        int[] record = new int[32];
        for(int i = 0; i < 32; i++)
        {
            record[i] = in.readInt();
        }
        return record;
    }

    /** Paints n frames. */
    static void frames(Canvas canvas, int n) throws Exception
    {
        for(int i = 0; i < n; i++)
        {
            paint(canvas);
        }
    }

    /** What the display shows, once the events queued so far have run. */
    static Displayable current() throws Exception
    {
        // Twice: a setCurrent queues the hideNotify of what was shown before.
        onPhone(null);
        onPhone(null);
        return Display.getDisplay(midlet).getCurrent();
    }

    static void keyPressed(Canvas canvas, int keyCode) throws Exception
    {
        call(canvas, "keyPressed", keyCode);
    }

    static void keyReleased(Canvas canvas, int keyCode) throws Exception
    {
        call(canvas, "keyReleased", keyCode);
    }

    /** keyPressed, then keyReleased. */
    static void press(Canvas canvas, int keyCode) throws Exception
    {
        keyPressed(canvas, keyCode);
        keyReleased(canvas, keyCode);
    }

    /** keyPressed, n frames, then keyReleased. */
    static void hold(Canvas canvas, int keyCode, int n) throws Exception
    {
        keyPressed(canvas, keyCode);
        frames(canvas, n);
        keyReleased(canvas, keyCode);
    }

    /** press, then paints the next frame, which it returns. */
    static Image key(Canvas canvas, int keyCode) throws Exception
    {
        press(canvas, keyCode);
        return paint(canvas);
    }

    /** Paints the canvas on a new 128x128 image and returns it. */
    static Image paint(final Canvas canvas) throws Exception
    {
        final Image image = Image.createImage(128, 128);
        final Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        onPhone(new Job()
        {
            public void run() throws Exception
            {
                paint.invoke(canvas, image.getGraphics());
            }
        });
        return image;
    }

    /** The colour 0xRRGGBB of one pixel. */
    static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Sets a Random field of the canvas: "random" (for chance) or "rangeRandom" (randomRange). */
    static void rig(GameCanvas canvas, String name, Random random) throws Exception
    {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas, random);
    }

    private static void call(final Canvas canvas, String name, final int keyCode) throws Exception
    {
        final Method method = Canvas.class.getDeclaredMethod(name, int.class);
        method.setAccessible(true);
        onPhone(new Job()
        {
            public void run() throws Exception
            {
                method.invoke(canvas, keyCode);
            }
        });
    }

    /** Runs the job on the display's event thread and waits for it; its exception is thrown here. */
    private static void onPhone(final Job job) throws Exception
    {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        synchronized (done)
        {
            Display.getDisplay(midlet).callSerially(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if(job != null)
                        {
                            job.run();
                        }
                    } catch (InvocationTargetException e)
                    {
                        failure[0] = e.getCause();
                    } catch (Throwable e)
                    {
                        failure[0] = e;
                    }
                    synchronized (done)
                    {
                        done[0] = true;
                        done.notify();
                    }
                }
            });
            long end = System.currentTimeMillis() + 10000;
            while (!done[0] && System.currentTimeMillis() < end)
            {
                done.wait(1000);
            }
        }
        if(!done[0])
        {
            throw new AssertionError("the display's event thread did not run the job");
        }
        if(failure[0] instanceof Error)
        {
            throw (Error) failure[0];
        }
        if(failure[0] != null)
        {
            throw (Exception) failure[0];
        }
    }
}
